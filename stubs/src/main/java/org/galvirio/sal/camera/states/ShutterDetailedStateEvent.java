package org.galvirio.sal.camera.states;

import org.galvirio.sal.camera.CameraStateChangeEvent;

/** Stand-in for SAL: the camera's ShutterState changed. */
public class ShutterDetailedStateEvent extends CameraStateChangeEvent {

    public enum ShutterState {
        CLOSED, OPENING, OPEN, CLOSING
    }

    private final ShutterState substate;

    public ShutterDetailedStateEvent(double timestamp, ShutterState substate) {
        super(timestamp);
        this.substate = substate;
    }

    public ShutterState getSubstate() {
        return substate;
    }

    @Override
    public String toString() {
        return "ShutterDetailedStateEvent{" + substate + '}';
    }
}
