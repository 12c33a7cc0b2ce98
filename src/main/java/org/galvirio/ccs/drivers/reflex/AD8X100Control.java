/*
 * Board control for a controller slot that reports its type as AD8X100; the constructor is
 * package-private, so only code in this package creates one.
 */
package org.galvirio.ccs.drivers.reflex;

import org.galvirio.ccs.drivers.reflex.ReflexController.BoardSlot;
import org.galvirio.ccs.drivers.reflex.ReflexController.BoardType;

/**
 * Control of an AD8X100 digitizer board.
 */
public class AD8X100Control extends BoardControl {

    AD8X100Control(ReflexController ctl, BoardSlot slot) {
        super(ctl, slot);
    }

    @Override
    public BoardType getBoardType() {
        return BoardType.AD8X100;
    }
}
