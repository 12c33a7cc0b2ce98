package org.galvirio.sal.watcher.states;

import org.galvirio.sal.SALEvent;

/** Stand-in for SAL: the Watcher's summary state changed. */
public class SummaryStateEvent extends SALEvent {

    public enum SummaryState {
        DISABLED, ENABLED, FAULT, OFFLINE, STANDBY
    }

    private final SummaryState summaryState;

    public SummaryStateEvent(SummaryState summaryState) {
        this.summaryState = summaryState;
    }

    public SummaryState getSummaryState() {
        return summaryState;
    }

    @Override
    public String toString() {
        return "SummaryStateEvent{" + summaryState + '}';
    }
}
