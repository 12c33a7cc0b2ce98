package org.galvirio.ccs.messaging;

import java.util.ServiceLoader;

/**
 * Gives the transport for a protocol string such as {@code mock:single}. The transport
 * managers are found with {@link ServiceLoader}; the first that knows the protocol gives it.
 */
public abstract class TransportManager {

    /** The transport for the protocol, or null when this manager does not know it. */
    public abstract BusMessagingLayer getInstance(String protocolString, String propertiesString);

    public static BusMessagingLayer getConnection(String protocolString) throws TransportException {
        return getConnection(protocolString, "");
    }

    public static BusMessagingLayer getConnection(String protocolString, String propertiesString) throws TransportException {
        for (TransportManager tm : ServiceLoader.load(TransportManager.class)) {
            BusMessagingLayer layer = tm.getInstance(protocolString, propertiesString);
            if (layer != null) {
                return layer;
            }
        }
        throw new TransportException("No transport for protocol " + protocolString);
    }
}
