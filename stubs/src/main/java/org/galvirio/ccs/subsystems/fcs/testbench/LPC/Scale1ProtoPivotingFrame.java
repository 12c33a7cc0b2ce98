package org.galvirio.ccs.subsystems.fcs.testbench.LPC;

import org.galvirio.ccs.command.annotations.Command;

/**
 * Stand-in for the pivoting frame of the scale-1 prototype bench, which turns the camera, and
 * can't be had here: it keeps the angles it is turned to, around Z (the camera) and around X.
 */
public class Scale1ProtoPivotingFrame {

    private volatile long cameraAngle;
    private volatile long xAngle;

    public void rotateCamera(long angle) {
        cameraAngle = angle;
    }

    public void rotateX(long angle) {
        xAngle = angle;
    }

    @Command(type = Command.CommandType.QUERY, description = "The angle the camera is turned to around Z")
    public long getCameraAngle() {
        return cameraAngle;
    }

    @Command(type = Command.CommandType.QUERY, description = "The angle the frame is turned to around X")
    public long getXAngle() {
        return xAngle;
    }
}
