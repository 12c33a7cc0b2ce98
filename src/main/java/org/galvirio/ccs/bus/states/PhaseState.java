package org.galvirio.ccs.bus.states;

/** The phase of an agent's life. */
public enum PhaseState {
    OFF_LINE, INITIALIZING, OPERATIONAL, CLOSING
}
