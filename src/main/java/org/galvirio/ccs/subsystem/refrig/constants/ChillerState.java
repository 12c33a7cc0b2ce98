package org.galvirio.ccs.subsystem.refrig.constants;

/**
 * The state of the chiller: offline, at its set point, or controlling toward it.
 */
public enum ChillerState {

    OFFLINE,
    SETPOINT,
    CONTROLLING;
}
