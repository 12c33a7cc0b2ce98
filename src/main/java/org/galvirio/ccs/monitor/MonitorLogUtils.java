package org.galvirio.ccs.monitor;

import org.galvirio.ccs.utilities.logging.Logger;

/** Reports the errors of monitor components' configuration. */
public final class MonitorLogUtils {

    private MonitorLogUtils() {
    }

    /**
     * Logs an invalid value of a parameter of a channel or control, and throws, so that the
     * caller drops that item.
     */
    public static void reportError(Logger log, String name, String parameter, Object value) throws Exception {
        String msg = "Invalid " + parameter + " (" + value + ") for " + name;
        log.error(msg);
        throw new Exception(msg);
    }

    /** Logs a configuration error of a component and throws: the agent cannot start with it. */
    public static void reportConfigError(Logger log, String name, String parameter, String message) {
        String msg = "Configuration parameter " + parameter + " for " + name + " " + message;
        log.error(msg);
        throw new IllegalArgumentException(msg);
    }
}
