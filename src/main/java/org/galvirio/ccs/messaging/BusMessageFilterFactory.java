package org.galvirio.ccs.messaging;

import org.galvirio.ccs.bus.messages.BusMessage;

/** Filters of bus messages, to give when a listener is added. */
public class BusMessageFilterFactory {

    private BusMessageFilterFactory() {
    }

    /** Messages sent by the given agent. */
    public static BusMessageFilter messageOrigin(String origin) {
        return BusMessageFilter.messageOrigin(origin);
    }

    /** Messages of the given class or of its subclasses. */
    public static <T extends BusMessage> BusMessageFilter messageClass(Class<? extends T> clazz) {
        return BusMessageFilter.messageClass(clazz);
    }

    /** Messages whose embedded object is of the given class. */
    public static BusMessageFilter embeddedObjectClass(Class<?> clazz) {
        return BusMessageFilter.embeddedObjectClass(clazz);
    }
}
