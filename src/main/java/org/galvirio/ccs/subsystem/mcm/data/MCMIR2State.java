package org.galvirio.ccs.subsystem.mcm.data;

/** The state of the one-command master control module. */
public enum MCMIR2State {
    IDLE
}
