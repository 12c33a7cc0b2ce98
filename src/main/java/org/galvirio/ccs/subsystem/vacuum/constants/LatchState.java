package org.galvirio.ccs.subsystem.vacuum.constants;

/**
 * States of a PLC latch: clear, active (its condition holds) or latched (it held and was not cleared).
 */
public enum LatchState {
    OFFLINE, CLEAR, ACTIVE, LATCHED
}
