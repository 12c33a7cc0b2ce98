package org.galvirio.ccs.subsystem.pathfinder.constants;

/**
 * Set state of a compressor's heat exchanger valves: all open, all shut, or mixed.
 */
public enum CmprSetState {
    OFFLINE, OPEN, MIXED, SHUT
}
