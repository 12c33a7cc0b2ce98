package org.galvirio.ccs.utilities.tracers;

import org.galvirio.ccs.utilities.logging.Logger;

/**
 * Logs (at fine level) the source revision each class declares; called from assertions, so that
 * it costs nothing when they are off.
 */
public class Tracer {

    private static final Logger LOG = Logger.getLogger("org.galvirio.ccs.utilities.tracers");

    private Tracer() {
    }

    /** Logs the revision of a class of an artifact; always true. */
    public static boolean version(String revision, Class<?> cls, String artifact) {
        LOG.fine(artifact + " " + cls.getName() + " " + revision);
        return true;
    }
}
