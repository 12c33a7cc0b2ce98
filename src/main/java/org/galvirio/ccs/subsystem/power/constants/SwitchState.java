package org.galvirio.ccs.subsystem.power.constants;

/**
 * The state of a power switch: OFFLINE when it cannot be read (its device absent or offline).
 */
public enum SwitchState {
    ON, OFF, OFFLINE, ALERT
}
