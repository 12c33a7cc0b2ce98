package org.galvirio.ccs.services;

/** A service an agent gives its components; found with {@code getAgentService} or a tree lookup. */
public interface AgentService {
}
