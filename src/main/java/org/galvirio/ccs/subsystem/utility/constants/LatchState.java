package org.galvirio.ccs.subsystem.utility.constants;

/**
 * Possible states of a latch.
 */
public enum LatchState {
    /**
     * OFFLINE is declared first, so it has ordinal 0. Adding or reordering constants shifts every
     * ordinal.
     */
    OFFLINE,
    CLEAR,
    ACTIVE,
    LATCHED
}
