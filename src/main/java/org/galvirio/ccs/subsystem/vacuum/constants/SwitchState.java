package org.galvirio.ccs.subsystem.vacuum.constants;

/**
 * States of a switch.
 */
public enum SwitchState {
    OFF, ON, OFFLINE
}
