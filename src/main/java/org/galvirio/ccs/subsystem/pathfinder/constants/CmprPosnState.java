package org.galvirio.ccs.subsystem.pathfinder.constants;

/**
 * Position state of a compressor's heat exchanger valves, from their limit switches.
 */
public enum CmprPosnState {
    OFFLINE, BOTH, NONE, OPEN, MIXED, SHUT
}
