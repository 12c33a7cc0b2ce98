package org.galvirio.ccs.messaging;

import org.galvirio.ccs.bus.data.AgentInfo;

/**
 * Callbacks for agents joining or leaving the bus. An agent is connecting once its first status
 * message is seen, connected once it has started, and disconnected when it goes off line or
 * leaves the transport.
 */
public interface AgentPresenceListener {

    /**
     * Called when agents are about to connect.
     * @param agents the agents' info
     */
    default void connecting(AgentInfo... agents) {
    }

    /**
     * Called when agents have connected; a new listener is first told of the agents already there.
     * @param agents the agents' info
     */
    default void connected(AgentInfo... agents) {
    }

    /**
     * Called for each agent that is disconnecting, before {@link #disconnected}.
     * @param agent the agent info
     */
    default void disconnecting(AgentInfo agent) {
    }

    /**
     * Called when agents have disconnected.
     * @param agents the agents' info
     */
    default void disconnected(AgentInfo... agents) {
    }

}
