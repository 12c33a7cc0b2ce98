package org.galvirio.ccs.subsystem.refrig.constants;

/**
 * The state of a compressor.
 */
public enum CompressorState {

    OFFLINE,
    STOPPED,
    RUNNING,
    WAITING,
    STOP_WRN,
    WAIT_WRN,
    RUN_WRN;
}
