package org.galvirio.ccs.services;

import org.galvirio.ccs.Agent;

/** Describes the data the agent publishes. */
public class DataProviderDictionaryService implements AgentService {

    private final Agent agent;

    public DataProviderDictionaryService(Agent agent) {
        this.agent = agent;
    }
}
