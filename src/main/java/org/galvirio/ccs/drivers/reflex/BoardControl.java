/*
 * Base for per-slot board controllers, holding the shared controller and a register base address
 * derived from the slot number.
 */
package org.galvirio.ccs.drivers.reflex;

import org.galvirio.ccs.drivers.reflex.ReflexController.BoardSlot;
import org.galvirio.ccs.drivers.reflex.ReflexController.BoardType;

public abstract class BoardControl {

    ReflexController ctl;
    BoardSlot slot;
    int baseAddress;

    BoardControl(ReflexController ctl, BoardSlot slot) {
        this.ctl = ctl;
        this.slot = slot;
        // SYSTEM (-1) gets 0x10000000 and DM1 (4) gets 0x10050000.
        this.baseAddress = 0x10000000 + (((slot.num + 1) << 16));
    }

    public abstract BoardType getBoardType();

    public BoardSlot getBoardSlot() {
        return slot;
    }
}
