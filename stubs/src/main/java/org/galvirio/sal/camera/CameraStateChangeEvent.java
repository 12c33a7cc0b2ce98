package org.galvirio.sal.camera;

/** Stand-in for SAL: an event telling that a state of the camera changed, at a TAI time. */
public abstract class CameraStateChangeEvent extends CameraEvent {

    private final double timestamp;

    protected CameraStateChangeEvent(double timestamp) {
        this.timestamp = timestamp;
    }

    /** TAI seconds since 1970. */
    public double getTimestamp() {
        return timestamp;
    }
}
