package org.galvirio.ccs.subsystem.utility.constants;

/**
 * Possible states of a condition. This ignores sensor 
 * errors (like value > max), rather the possible values
 * are just the three safe states.
 */
public enum ConditionState {
    /**
     * Declaration order fixes the ordinals (OFF = 0). Reordering changes any ordinal-based
     * comparison.
     */
    OFF,
    NO,
    YES
}
