package org.galvirio.ccs.subsystem.vacuum.constants;

/**
 * Whether a switch may be turned on.
 */
public enum SwitchEnable {
    OFF, ON
}
