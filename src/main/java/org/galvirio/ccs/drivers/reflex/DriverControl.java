/*
 * Board control for a controller slot that reports its type as DRIVER; the constructor is
 * package-private, so only code in this package creates one.
 */
package org.galvirio.ccs.drivers.reflex;

import org.galvirio.ccs.drivers.reflex.ReflexController.BoardSlot;
import org.galvirio.ccs.drivers.reflex.ReflexController.BoardType;

/**
 * Control of a clock driver board.
 */
public class DriverControl extends BoardControl {

    DriverControl(ReflexController ctl, BoardSlot slot) {
        super(ctl, slot);
    }

    @Override
    public BoardType getBoardType() {
        return BoardType.DRIVER;
    }
}
