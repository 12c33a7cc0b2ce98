package org.galvirio.sal.camera.states;

import org.galvirio.sal.camera.CameraStateChangeEvent;

/** Stand-in for SAL: the camera's SummaryState changed. */
public class SummaryStateEvent extends CameraStateChangeEvent {

    public enum SummaryState {
        DISABLED, ENABLED, FAULT, OFFLINE, STANDBY
    }

    private final SummaryState substate;

    public SummaryStateEvent(double timestamp, SummaryState substate) {
        super(timestamp);
        this.substate = substate;
    }

    public SummaryState getSubstate() {
        return substate;
    }

    @Override
    public String toString() {
        return "SummaryStateEvent{" + substate + '}';
    }
}
