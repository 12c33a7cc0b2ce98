package org.galvirio.ccs.subsystems.fcs.common;

public enum FlipRailState {

    OPEN,
    CLOSED,
    MOVING, // means it is moving right now open or close, don't know
    /**
     * Position not determined, as opposed to MOVING where travel is under way.
     */
    UNKNOWN
}
