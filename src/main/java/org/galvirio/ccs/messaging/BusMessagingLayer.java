package org.galvirio.ccs.messaging;

import java.io.IOException;
import java.util.Set;

import org.galvirio.ccs.bus.definition.Bus;

/** A transport: it carries the messages of the buses between the agents connected to it. */
public interface BusMessagingLayer extends MessagingLayer {

    /** The agent part of a destination {@code agent[/component...]}. */
    static String parseDestination(String destination) {
        if (destination == null) {
            return null;
        }
        int i = destination.indexOf('/');
        return (i < 0 ? destination : destination.substring(0, i)).trim();
    }

    void register(String agentName, Bus... buses) throws IOException, DuplicateAgentNameException;

    void closeFor(String agentName, Bus... buses);

    void close() throws IOException;

    void addMessageListener(String agentName, BusMessageForwarder forwarder, Bus... buses);

    void removeMessageListener(String agentName, BusMessageForwarder forwarder, Bus... buses);

    /** The agents of this process connected on any of the buses given (all buses when none). */
    Set<String> getRegisteredLocalAgents(Bus... buses);
}
