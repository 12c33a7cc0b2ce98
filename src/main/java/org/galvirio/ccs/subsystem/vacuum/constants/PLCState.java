package org.galvirio.ccs.subsystem.vacuum.constants;

/**
 * States of the vacuum PLC.
 */
public enum PLCState {
    OFFLINE, DEAD, ALIVE
}
