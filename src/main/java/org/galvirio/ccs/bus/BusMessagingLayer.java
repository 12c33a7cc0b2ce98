package org.galvirio.ccs.bus;

import java.io.IOException;

import org.galvirio.ccs.bus.definition.Bus;

/**
 * A transport of the old bus: agents register on buses by name, send payloads to named
 * agents (or to all) and receive them through forwarders.
 */
public interface BusMessagingLayer {

    /** Registers the agent on the buses (all when none are named). */
    void register(String agentName, Bus... buses);

    /** Removes the agent from the buses (all when none are named). */
    void closeFor(String agentName, Bus... buses);

    void close() throws IOException;

    /** Sends to the named agents, or to every agent on the bus when none are named. */
    <T extends BusPayload> void sendMessage(String senderAgent, Bus bus, T message, String... destinations) throws IOException;

    void addMessageListener(String agentName, BusMessageForwarder forwarder, Bus... buses);

    void removeMessageListener(String agentName, BusMessageForwarder forwarder, Bus... buses);
}
