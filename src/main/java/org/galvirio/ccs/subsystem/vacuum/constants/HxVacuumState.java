package org.galvirio.ccs.subsystem.vacuum.constants;

/**
 * Vacuum states of the heat exchanger, from its pressure and its pumps.
 */
public enum HxVacuumState {
    UNKNOWN, VACUUM, ION_ON, TURBO_ON, FORELINE, OFF
}
