/*
 * Lists the PathFinder agent's alerts, each with a fixed description. getAlert builds an Alert
 * whose id is the constant's name, so renaming a constant changes the id that is raised.
 */
package org.galvirio.ccs.subsystem.pathfinder.alerts;

import org.galvirio.ccs.bus.data.Alert;

/**
 * The alerts of the PathFinder agent.
 */
public enum PathfinderAlerts {
    VACUUM_PLC_NOT_ALIVE("Vacuum PLC is not alive"),
    HX_VACUUM_BAD("Heat exchanger vacuum is bad"),
    HX_GATE_FORCED_SHUT("Heat exchanger gate valve was forced shut"),
    HX_GATE_CANNOT_OPEN("Heat exchanger gate valve cannot open"),
    HX_TURBO_PUMP_BAD("Heat exchanger turbo pump is bad"),
    PRESSURE_TOO_HIGH("Pressure is too high"),
    LOAD_RTD_OVERTEMP("Load RTD is over temperature"),
    TEMP_MAX_TOO_HIGH("Maximum temperature is too high"),
    HX_GATE_CLOSED("Heat exchanger gate valve was closed"),
    HX_TURBO_PUMP_STOPPED("Heat exchanger turbo pump was stopped"),
    HX_ION_PUMPS_STOPPED("Heat exchanger ion pumps were stopped");

    private final String description;

    PathfinderAlerts(String description) {
        this.description = description;
    }

    public String getId() {
        return name();
    }

    /**
     * A new Alert is made on each call, from the constant's name and its description.
     */
    public Alert getAlert() {
        return new Alert(getId(), description);
    }
}
