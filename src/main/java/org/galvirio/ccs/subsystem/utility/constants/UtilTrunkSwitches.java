package org.galvirio.ccs.subsystem.utility.constants;

/**
 * Defines switch constants in the BOT Utility Trunk
 * hardware. These are used in both the UtilityTrunk agents.
 */
public class UtilTrunkSwitches {

    /** Heater switches are VPC 1 and 2 */
    public static final int SW_BFR_HEATER_1 = 0;
    public static final int SW_BFR_HEATER_2 = 1;

    /** PDU Fan switch is for MPC fans */
    public static final int SW_PDU_MPC_FAN = 2;

    /** Total switches */
    public static final int NUM_SWITCHES = 3;
    
    /** Device id's */
    public static final int DEVC_BFR        = 0;
    /**
     * Device ids are a separate numbering from switch ids. Both start at 0, so the same number can
     * mean a device or a switch.
     */
    public static final int DEVC_PDU_48V    = 1;
    public static final int NUM_DEVICES     = 2;

}
