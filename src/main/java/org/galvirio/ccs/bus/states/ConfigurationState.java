package org.galvirio.ccs.bus.states;

/** Whether the agent's configuration is loaded and saved. */
public enum ConfigurationState {
    UNCONFIGURED, CONFIGURED, DIRTY
}
