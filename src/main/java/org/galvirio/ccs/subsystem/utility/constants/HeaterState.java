package org.galvirio.ccs.subsystem.utility.constants;

/**
 * Possible states of a heater.
 */
public enum HeaterState {
    /**
     * OFFLINE is declared first, so it has ordinal 0. Adding or reordering constants shifts every
     * ordinal.
     */
    OFFLINE,
    OFF,
    TEMP,
    ON
}
