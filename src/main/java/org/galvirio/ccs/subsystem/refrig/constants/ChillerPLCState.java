package org.galvirio.ccs.subsystem.refrig.constants;

/**
 * The state of the chiller's PLC program.
 */
public enum ChillerPLCState {

    STOPPED,
    RUNNING;
}
