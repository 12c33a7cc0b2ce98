package org.galvirio.ccs.subsystem.vacuum.constants;

import org.galvirio.ccs.bus.data.Alert;

/**
 * The alarms of a vacuum gauge's relays, one of each per device and relay.
 */
public enum RelayAlert {
    RELAY_DIRN_BAD("Relay trip direction is wrong"),
    RELAY_NOT_ENAB("Relay is not enabled"),
    RELAY_TRIP_BAD("Relay trip point is wrong");

    private final String description;

    RelayAlert(String description) {
        this.description = description;
    }

    /** The alert of the given device's relay, its id being device/name/relay. */
    public Alert getAlert(String device, int relay) {
        return new Alert(device + "/" + name() + "/" + relay, device + " relay " + relay + ": " + description);
    }
}
