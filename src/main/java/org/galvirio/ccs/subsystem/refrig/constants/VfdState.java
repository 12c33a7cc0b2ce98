package org.galvirio.ccs.subsystem.refrig.constants;

/**
 * The state of a compressor's variable frequency drive.
 */
public enum VfdState {

    OFFLINE,
    REVERSE,
    ZEROFREQ,
    RUNNING,
    STOPPED,
    FAULT,
    ALARM;
}
