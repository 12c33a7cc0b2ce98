package org.galvirio.ccs.subsystem.refrig.constants;

/**
 * The bulk-power-failure latch of the chiller.
 */
public enum BpfLatchState {

    ACTIVE,
    LATCHED,
    CLEARED;
}
