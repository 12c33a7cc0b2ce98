package org.galvirio.ccs.subsystem.refrig.constants;

/**
 * The chiller's response to the bulk power state.
 */
public enum BpfResponseState {

    ACTIVE,
    PAUSED,
    INTENT_UNKNOWN;
}
