package org.galvirio.ccs.subsystem.vacuum.constants;

/**
 * Vacuum states of the cryostat, from its pressure and its pumps.
 */
public enum CryoVacuumState {
    UNKNOWN, VACUUM, ION_ON, TURBO_ON, FORELINE, OFF
}
