package org.galvirio.ccs.subsystem.utility.constants;

/**
 * Limit constants for the limits defined in the 
 * Heartbeat MPM hardware. These are shared, so just
 * put them here.
 */
public class MpmLimits {

    /**
     * The limits form low/high pairs: cold is 0 and 1, cryo is 2 and 3. NUM_LIMITS = 4 is the
     * highest id plus one.
     */
    public static final int LIMIT_COLD_LOW  = 0;
    public static final int LIMIT_COLD_HIGH = 1;
    public static final int LIMIT_CRYO_LOW  = 2;
    public static final int LIMIT_CRYO_HIGH = 3;
    
    public static final int NUM_LIMITS = 4;
}
