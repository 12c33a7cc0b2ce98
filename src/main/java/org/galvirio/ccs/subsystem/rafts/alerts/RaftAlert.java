package org.galvirio.ccs.subsystem.rafts.alerts;

import org.galvirio.ccs.bus.data.Alert;

/**
 * The alerts of the rafts' REB temperatures. A monitor alarm's event parameter is the ordinal of
 * its alert, and the alarm's name its id.
 */
public enum RaftAlert {
    ASPICS_TEMPERATURE_TOO_LOW("REB ASPIC temperature too low"),
    ASPICS_TEMPERATURE_TOO_HIGH("REB ASPIC temperature too high"),
    REB_BOARD_TEMPERATURE_TOO_LOW("REB board temperature too low"),
    REB_BOARD_TEMPERATURE_TOO_HIGH("REB board temperature too high");

    private final String description;

    RaftAlert(String description) {
        this.description = description;
    }

    public String getAlertId() {
        return name();
    }

    public Alert getAlert() {
        return new Alert(getAlertId(), description);
    }
}
