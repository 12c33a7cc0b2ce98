package org.galvirio.ccs.subsystems.shutter.status;

import org.galvirio.ccs.bus.Status;
import org.galvirio.ccs.subsystems.shutter.interfaces.BladeSet;

/**
 * Contains the position, target position and move time status for the shutter
 * after the completion of an MoveBladeSet message.
 */
public class MoveBladeSetStatus extends Status {

    private float position;
    private float targetPosition;
    private int index;

    private double moveTimeSeconds;

    /**
     * Construct the message from the blade.
     */
    public MoveBladeSetStatus(BladeSet bladeSet, float targetPosition, double moveTimeSeconds) {
        // Position and index are read from the blade set when the status is built, so they reflect
        // that moment, not the target.
        this.position = bladeSet.getCurrentPosition();
        index = bladeSet.getIndex();
        // The target comes from the caller and can differ from the recorded position.
        this.targetPosition = targetPosition;
        this.moveTimeSeconds = moveTimeSeconds;
    }

    public float getBladeSetPosition() {
        return position;
    }

    public float getTargetPosition() {
        return targetPosition;
    }

    public double getMoveTime() {
        return moveTimeSeconds;
    }

    public int getIndex() {
        return index;
    }

}
