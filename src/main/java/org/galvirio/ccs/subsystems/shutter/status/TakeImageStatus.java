package org.galvirio.ccs.subsystems.shutter.status;

import org.galvirio.ccs.bus.Status;

/**
 * Sent when an exposure starts: the blade set that opens first, the time of each move and the
 * exposure time, in seconds.
 */
public class TakeImageStatus extends Status {

    private int firstBladeSetIndex;
    private float moveTimeSeconds;
    private float exposureTimeSeconds;

    public TakeImageStatus(int firstBladeSetIndex, float moveTimeSeconds, float exposureTimeSeconds) {
        this.firstBladeSetIndex = firstBladeSetIndex;
        this.moveTimeSeconds = moveTimeSeconds;
        this.exposureTimeSeconds = exposureTimeSeconds;
    }

    public int getFirstBladeSetIndex() {
        return firstBladeSetIndex;
    }

    public float getMoveTime() {
        return moveTimeSeconds;
    }

    public float getExposureTime() {
        return exposureTimeSeconds;
    }
}
