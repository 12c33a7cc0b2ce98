package org.galvirio.ccs.services;

import org.galvirio.ccs.Agent;
import org.galvirio.ccs.messaging.AgentMessagingLayer;

/** Gives the components the agent's access to the buses. */
public class MessagingService implements AgentService {

    private final Agent agent;

    public MessagingService(Agent agent) {
        this.agent = agent;
    }

    public AgentMessagingLayer getMessagingAccess() {
        return agent.getMessagingAccess();
    }
}
