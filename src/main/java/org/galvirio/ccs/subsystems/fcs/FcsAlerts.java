package org.galvirio.ccs.subsystems.fcs;

import org.galvirio.ccs.bus.data.Alert;

/**
 * Alerts raised through {@link org.galvirio.ccs.subsystems.fcs.common.AlertRaiser}; the alert id
 * is the alert's name, followed by the device's name when one is given.
 */
public enum FcsAlerts {
    AC_SENSOR_ERROR("Autochanger sensors error"),
    CAN_BUS_READING_ERROR("Error in reading the CAN bus"),
    AC_ONLINE_CLAMPS_CLOSED_AT_STARTUP("Autochanger online clamps closed at startup"),
    AC_ONLINE_CLAMPS_STAY_ENABLED("Autochanger online clamps stay enabled"),
    HARDWARE_ERROR("Hardware error"),
    IN_FAULT("Controller in fault");

    private final String description;

    FcsAlerts(String description) {
        this.description = description;
    }

    public Alert getAlert() {
        return new Alert(name(), description);
    }

    public Alert getAlert(String deviceName) {
        return new Alert(name() + "/" + deviceName, description + " in " + deviceName);
    }
}
