package org.galvirio.ccs.utilities.tracers;

import java.util.concurrent.atomic.AtomicLong;

/** Names for agents made on the fly. */
public class Names {

    private static final AtomicLong COUNT = new AtomicLong();

    private Names() {
    }

    /** The base followed by this process's id and a counter, so that two calls differ. */
    public static String almostUniqueAgentName(String base) {
        return base + "_" + ProcessHandle.current().pid() + "_" + COUNT.incrementAndGet();
    }
}
