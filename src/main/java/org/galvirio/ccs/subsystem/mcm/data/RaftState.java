package org.galvirio.ccs.subsystem.mcm.data;

/** The state of the rafts subsystem. */
public enum RaftState {
    QUIESCENT, INTEGRATING, READING_OUT, NEEDS_CLEAR
}
