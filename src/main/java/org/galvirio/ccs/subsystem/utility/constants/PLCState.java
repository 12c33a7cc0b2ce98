package org.galvirio.ccs.subsystem.utility.constants;

/**
 * Generic PLC states that are used in all of the applications.
 */
public enum PLCState {
    /**
     * OFFLINE is declared first, so it has ordinal 0. Adding or reordering constants shifts every
     * ordinal.
     */
    OFFLINE,
    DEAD,
    ALIVE
}
