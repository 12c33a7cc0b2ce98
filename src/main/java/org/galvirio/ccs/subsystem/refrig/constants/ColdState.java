package org.galvirio.ccs.subsystem.refrig.constants;

/**
 * The cold state of the refrigeration system.
 */
public enum ColdState {

    /**
     * Declaration order fixes ordinal values; reordering constants changes them.
     */
    UNKNOWN,
    BOTH_OFF,
    ONE_ON,
    TWO_ON,
    BOTH_ON;

}
