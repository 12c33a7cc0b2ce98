/*
 * Board control for a controller slot that reports its type as BACKPLANE_X6; the constructor is
 * package-private, so only this package creates one.
 */
package org.galvirio.ccs.drivers.reflex;

import org.galvirio.ccs.drivers.reflex.ReflexController.BoardSlot;
import org.galvirio.ccs.drivers.reflex.ReflexController.BoardType;

/**
 * Control of the backplane board.
 */
public class BackplaneControl extends BoardControl {

    BackplaneControl(ReflexController ctl, BoardSlot slot) {
        super(ctl, slot);
    }

    @Override
    public BoardType getBoardType() {
        return BoardType.BACKPLANE_X6;
    }
}
