/*
 * Board control for a controller slot that reports its type as POWERB; the constructor is
 * package-private, so only this package creates one.
 */
package org.galvirio.ccs.drivers.reflex;

import org.galvirio.ccs.drivers.reflex.ReflexController.BoardSlot;
import org.galvirio.ccs.drivers.reflex.ReflexController.BoardType;

/**
 * Control of the Power B board.
 */
public class PowerBControl extends BoardControl {

    PowerBControl(ReflexController ctl, BoardSlot slot) {
        super(ctl, slot);
    }

    @Override
    public BoardType getBoardType() {
        return BoardType.POWERB;
    }
}
