package org.galvirio.ccs.subsystem.refrig.data;

import org.galvirio.ccs.subsystem.monitor.data.MonitorFullState;

/**
 * The full state of an older refrigeration test stand: its channels, in channel id order, and
 * its state, which gives the channels' monitor state.
 */
public class RefrigFullState extends MonitorFullState {

    private static final long serialVersionUID = 1L;

    private RefrigState refrigState;

    public void setRefrigState(RefrigState refrigState) {
        this.refrigState = refrigState;
        setMonitorState(refrigState.getMonitorState());
    }

    public RefrigState getRefrigState() {
        return refrigState;
    }

    /** The channels and their state as a monitor's. */
    public MonitorFullState getMonitorFullState() {
        return this;
    }

    @Override
    public String toString() {
        return getChannels() + " " + refrigState;
    }
}
