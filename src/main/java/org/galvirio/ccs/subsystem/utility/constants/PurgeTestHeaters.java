package org.galvirio.ccs.subsystem.utility.constants;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Defines heater id's for the Purge Test System
 * in the BOT hardware. These are used in these
 * PurgeTest agents.
 */
public class PurgeTestHeaters {

    /** Heater names */
    public static final String HEATER_VPC1   = "VpcHeater1";
    public static final String HEATER_VPC2   = "VpcHeater2";
    public static final String HEATER_SIM    = "SimHeater";
    
    /** Heater id's */
    public static final int HEATER_VPC1_ID   = 0;
    public static final int HEATER_VPC2_ID   = 1;
    /**
     * Derived from the last VPC id: 1 + 1 = 2. The VPC heaters are ids 0 to NUM_VPC_HEATERS - 1,
     * and the sim heater comes after them.
     */
    public static final int NUM_VPC_HEATERS  = HEATER_VPC2_ID + 1;
    public static final int HEATER_SIM_ID    = 2;

    /** Total heaters */
    public static final int NUM_HEATERS = 3;
    
    /** Device c'nt to switch id, initialized in the static block below */
    public static final Map<Integer, Integer> heaterSwitchMap = new LinkedHashMap();

    /** Map for heater names to and from ID's */
    public static final Map<String, Integer> heaterNameToId;
    public static final Map<Integer, String> heaterIdToName;

    /** Which heaters have an AUTO state */
    public static final boolean[] hasAutoState;
    
    /* Initialize the heater states */
    static {
        // Heater ids 0 to 2 map to switch ids 5 to 7, which is an offset of NUM_PWR_SWITCHES.
        heaterSwitchMap.put(HEATER_VPC1_ID, PurgeTestSwitches.SW_BFR_HEATER_1);
        heaterSwitchMap.put(HEATER_VPC2_ID, PurgeTestSwitches.SW_BFR_HEATER_2);
        heaterSwitchMap.put(HEATER_SIM_ID, PurgeTestSwitches.SW_BFR_HTR_SIM);
        heaterNameToId = new LinkedHashMap();
        heaterNameToId.put(HEATER_VPC1, HEATER_VPC1_ID);
        heaterNameToId.put(HEATER_VPC2, HEATER_VPC2_ID);
        heaterNameToId.put(HEATER_SIM, HEATER_SIM_ID);
        heaterIdToName = new LinkedHashMap();
        for (Map.Entry<String, Integer> e : heaterNameToId.entrySet()) {
            heaterIdToName.put(e.getValue(), e.getKey());
        }
        // Indexed by heater id and sized by NUM_HEATERS. A new heater needs its id, this total and
        // its entry all kept in step.
        hasAutoState = new boolean[NUM_HEATERS];
        hasAutoState[HEATER_VPC1_ID] = true;
        hasAutoState[HEATER_VPC2_ID] = true;
        hasAutoState[HEATER_SIM_ID] = false;
    }

}
