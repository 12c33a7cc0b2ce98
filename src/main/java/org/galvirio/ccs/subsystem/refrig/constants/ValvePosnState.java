package org.galvirio.ccs.subsystem.refrig.constants;

/**
 * States of a valve set based on the posn readbacks.
 */
public enum ValvePosnState {
    /**
     * OFFLINE, OPEN and SHUT share their names and ordinals with ValveSetState.
     */
    OFFLINE,
    OPEN,
    SHUT,
    BOTH,
    NONE
}
