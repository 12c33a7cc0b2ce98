package org.galvirio.ccs.subsystem.utility.constants;

/**
 * Possible states of a switch.
 */
public enum SwitchState {
    /**
     * Unlike the other state enums, OFFLINE is third here (ordinal 2), and OFF is ordinal 0.
     */
    OFF,
    ON,
    OFFLINE,
    ALARM
}
