package org.galvirio.ccs.description;

import org.galvirio.ccs.utilities.logging.Logger;

/**
 * Traces of the description builder, logged at the debug level.
 */
public class Tracer {

    /** Calls of methods on built components. */
    public static final int NODE_CALLS = 1;

    private static final Logger LOG = Logger.getLogger("org.galvirio.ccs.description");

    public static void trace(int kind, String message) {
        LOG.debug("[" + kind + "] " + message);
    }
}
