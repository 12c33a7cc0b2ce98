package org.galvirio.ccs.services;

import org.galvirio.ccs.bus.data.AgentInfo;

/**
 * A service an agent gives its components; found with {@code getAgentService} or a tree lookup.
 * Besides the services every agent has, an agent starts each service listed as a provider of
 * this interface ({@code META-INF/services}) that answers true to {@link #startForAgent}.
 */
public interface AgentService {

    /** The name under which the service's commands are reached ({@code agent/<name> command}). */
    default String getAgentServiceName() {
        return getClass().getSimpleName();
    }

    /** Whether an agent about to start should run this service. */
    default boolean startForAgent(AgentInfo agentInfo) {
        return false;
    }
}
