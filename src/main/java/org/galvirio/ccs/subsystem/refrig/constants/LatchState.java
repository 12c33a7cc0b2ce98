package org.galvirio.ccs.subsystem.refrig.constants;

/**
 * The state of a PLC latched error condition.
 */
public enum LatchState {

    OFFLINE,
    CLEAR,
    WARNING,
    ACTIVE;
}
