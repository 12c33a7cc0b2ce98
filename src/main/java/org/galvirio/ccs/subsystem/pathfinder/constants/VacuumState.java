package org.galvirio.ccs.subsystem.pathfinder.constants;

/**
 * States of the PathFinder's vacuum, from its pressure and its pumps.
 */
public enum VacuumState {
    UNKNOWN, VACUUM, ION_ON, ION_OFF, TURBO_ON, TURBO_OFF, FORELINE, OFF
}
