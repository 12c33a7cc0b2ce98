package org.galvirio.ccs.subsystem.common.alerts;

import org.galvirio.ccs.bus.data.Alert;

/** The alerts of turbo pumps; each pump has its own, its id starting with the pump's path. */
public enum TurboAlerts {
    IN_AUTOTUNING("Turbo pump in auto-tuning: stress on the pump");

    private final String description;

    TurboAlerts(String description) {
        this.description = description;
    }

    /** The alert of the pump at the given path. */
    public Alert newAlert(String path) {
        return new Alert(path + "/" + name(), description);
    }
}
