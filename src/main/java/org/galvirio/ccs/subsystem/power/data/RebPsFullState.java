package org.galvirio.ccs.subsystem.power.data;

import java.io.Serializable;

import org.galvirio.ccs.subsystem.monitor.data.MonitorFullState;

/**
 * The full state of a REB power supply agent: its monitor's channels and its supply state.
 */
public class RebPsFullState implements Serializable {

    private static final long serialVersionUID = 1L;

    private final MonitorFullState monitorFullState;
    private final RebPsState rebPsState;

    public RebPsFullState(MonitorFullState monitorFullState, RebPsState rebPsState) {
        this.monitorFullState = monitorFullState;
        this.rebPsState = rebPsState;
    }

    public MonitorFullState getMonitorFullState() {
        return monitorFullState;
    }

    public RebPsState getRebPsState() {
        return rebPsState;
    }
}
