package org.galvirio.ccs.subsystem.refrig.constants;

/**
 * States of a valve set based on its settings.
 */
public enum ValveSetState {
    /**
     * These three share their names and ordinals with the first three ValvePosnState values.
     */
    OFFLINE,
    OPEN,
    SHUT
}
