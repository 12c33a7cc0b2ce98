package org.galvirio.ccs.subsystem.utility.constants;

/**
 * Defines MPM plc id's for the Camera Purge System
 * in Utility Trunk hardware. These are used in ComCamMpm
 * to identify the hardware.
 */
public class ComCamMpmPlcs {

    /** PLC id's: trunk, cryostat, ut checked */
    public static final int PLC_TRUNK = 0;
    /**
     * Id 2 is the same value as MpmPlcs.PLC_CRYO, so both classes use the same number for the
     * cryostat PLC.
     */
    public static final int PLC_CRYO = 2;

    /** Total PLCs */
    public static final int NUM_PLCS = 2;

}
