/*
 * Board control for a controller slot that reports its type as CAMERALINK; the constructor is
 * package-private, so only this package creates one.
 */
package org.galvirio.ccs.drivers.reflex;

import org.galvirio.ccs.drivers.reflex.ReflexController.BoardSlot;
import org.galvirio.ccs.drivers.reflex.ReflexController.BoardType;

/**
 * Control of the CameraLink interface board.
 */
public class InterfaceControl extends BoardControl {

    InterfaceControl(ReflexController ctl, BoardSlot slot) {
        super(ctl, slot);
    }

    @Override
    public BoardType getBoardType() {
        return BoardType.CAMERALINK;
    }
}
