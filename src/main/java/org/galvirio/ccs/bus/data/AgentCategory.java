package org.galvirio.ccs.bus.data;

/** Kinds of subsystems, given as the agent property {@code agentCategory}. */
public enum AgentCategory {
    POWER
}
