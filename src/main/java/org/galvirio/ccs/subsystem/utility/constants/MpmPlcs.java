package org.galvirio.ccs.subsystem.utility.constants;

/**
 * PLC constants for the PLCs defined in the UTTrunkMon
 * multiple module electronics board. These are used in all
 * of the agents that interface to the MPM PLCs 
 * (MpmMonitorControl, CryostatMpmMonitor and UtilityTrunkMpmMonitor)
 * to identify the PLCs, and must be kept in sync with the
 * CSC which sets up the IP's.
 */
public class MpmPlcs {

    /**
     * Ids 0 to 2 are contiguous, so NUM_PLCS = 3 works as an array size that covers every PLC id.
     */
    public static final int PLC_POWER   = 0;
    public static final int PLC_COLD    = 1;
    public static final int PLC_CRYO    = 2;
    
    public static final int NUM_PLCS = 3;

}
