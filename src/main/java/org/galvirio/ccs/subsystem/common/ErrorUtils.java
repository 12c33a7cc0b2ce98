package org.galvirio.ccs.subsystem.common;

import java.util.logging.Logger;

/** Reports the configuration errors of components and channels. */
public final class ErrorUtils {

    private ErrorUtils() {
    }

    /** Logs a configuration error of a component and throws: the agent cannot start with it. */
    public static void reportConfigError(Logger log, String name, String parameter, String message) {
        String msg = "Configuration parameter " + parameter + " for " + name + " " + message;
        log.severe(msg);
        throw new IllegalArgumentException(msg);
    }

    /** Logs an invalid value of a channel parameter and throws, so that the channel is dropped. */
    public static void reportChannelError(Logger log, String name, String parameter, Object value) throws Exception {
        String msg = "Invalid " + parameter + " (" + value + ") for " + name;
        log.severe(msg);
        throw new Exception(msg);
    }
}
