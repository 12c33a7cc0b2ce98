package org.galvirio.ccs.subsystem.utility.constants;

/**
 * Condition constants for the conditions defined in the 
 * CcsOnly Mpm heartbeat hardware. These are used in the
 * MPM control and monitoring apps (UtilityTrunk and Cryostat)
 * to identify the condition id's.
 */
public class MpmConditions {
    
    /** UT checked */
    public static final int COND_UT_POWER   = 0;   // UT, full MPM, bad resistor
    /**
     * Ids run from 0 to 6 with no gaps. NUM_CONDITIONS = 7 is the highest id plus one, so an array
     * sized by it can be indexed by any condition id.
     */
    public static final int COND_REB_POWER  = 1;   // UT, full MPM, bad resistor
    public static final int COND_COOLANT    = 2;   // Cryo, bad MPM
    public static final int COND_COLD_REFG  = 3;   // UT, no MPM, no cond resistor
    public static final int COND_COLD_HEAT  = 4;   // UT, no MPM, no cond resistor
    public static final int COND_CRYO_REFG  = 5;   // Cryo, full MPM
    public static final int COND_CRYO_HEAT  = 6;   // Cryo, full MPM
    
    /** Total Conditions */
    public static final int NUM_CONDITIONS = 7;

}
