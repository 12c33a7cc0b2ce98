/*
 * Forwards each property call to the agent, so the service stores nothing itself; a value set here
 * is the one the agent holds and reports.
 */
package org.galvirio.ccs.services;

import org.galvirio.ccs.Agent;

/** The agent's properties, which other agents see in its {@code AgentInfo}. */
public class AgentPropertiesService implements AgentService {

    private final Agent agent;

    public AgentPropertiesService(Agent agent) {
        this.agent = agent;
    }

    public void setAgentProperty(String key, String value) {
        agent.setAgentProperty(key, value);
    }

    public String getAgentProperty(String key) {
        return agent.getAgentProperty(key);
    }

    public boolean hasAgentProperty(String key) {
        return agent.hasAgentProperty(key);
    }
}
