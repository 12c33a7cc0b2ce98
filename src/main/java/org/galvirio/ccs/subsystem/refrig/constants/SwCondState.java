package org.galvirio.ccs.subsystem.refrig.constants;

/**
 * The state of a software (CCS) error condition.
 */
public enum SwCondState {

    OFFLINE,
    CLEAR,
    DLYPEND,
    WARNING,
    ACTIVE;
}
