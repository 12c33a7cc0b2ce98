package org.galvirio.ccs.subsystem.pathfinder.constants;

/**
 * Whether a switch may be turned on.
 */
public enum SwitchEnable {
    ON, OFF, WAS_ON, WAS_OFF
}
