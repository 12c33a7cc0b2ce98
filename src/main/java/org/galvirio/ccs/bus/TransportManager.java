package org.galvirio.ccs.bus;

/** Gives the old-bus transport for a protocol string. */
public abstract class TransportManager {

    /** The transport for the protocol, or null when this manager does not know it. */
    public abstract BusMessagingLayer getInstance(String protocolString, String propertiesString);
}
