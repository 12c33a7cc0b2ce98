package org.galvirio.ccs.services;

import org.galvirio.ccs.Agent;

/** Locks on agents, taken by users through their consoles. */
public class AgentLockService implements AgentService {

    private final Agent agent;

    public AgentLockService(Agent agent) {
        this.agent = agent;
    }
}
