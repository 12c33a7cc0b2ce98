package org.galvirio.sal.camera.states;

import org.galvirio.sal.camera.CameraStateChangeEvent;

/** Stand-in for SAL: the camera's ImageReadinessState changed. */
public class ImageReadinessDetailedStateEvent extends CameraStateChangeEvent {

    public enum ImageReadinessState {
        GETTING_READY, READY, NOT_READY
    }

    private final ImageReadinessState substate;

    public ImageReadinessDetailedStateEvent(double timestamp, ImageReadinessState substate) {
        super(timestamp);
        this.substate = substate;
    }

    public ImageReadinessState getSubstate() {
        return substate;
    }

    @Override
    public String toString() {
        return "ImageReadinessDetailedStateEvent{" + substate + '}';
    }
}
