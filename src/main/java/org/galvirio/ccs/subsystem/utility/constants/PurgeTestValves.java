package org.galvirio.ccs.subsystem.utility.constants;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Defines valve id's for the Purge Test System
 * in the BOT hardware. These are used in these
 * PurgeTest agents.
 */
public class PurgeTestValves {

    /** Valve names: UT, VPC */
    public static final String VALVE_UT  = "UtValve";
    public static final String VALVE_VPC = "VpcValve";
    
    /** Valve id's: UT, VPC */
    public static final int VALVE_UT_ID  = 0;
    public static final int VALVE_VPC_ID = 1;

    /** Total valves */
    public static final int NUM_VALVES   = 2;
    
    /** Map for names to and from ID's */
    public static final Map<String, Integer> valveNameToId = new LinkedHashMap();
    public static final Map<Integer, String> valveIdToName;
    
    /** Which valves have temp control */
    public static final boolean[] hasTempState;
    
    /* Initialize the valve maps and states */
    static {
        // Both valves are listed, so ids 0 and 1 each round-trip through the two maps.
        valveNameToId.put(VALVE_UT, VALVE_UT_ID);
        valveNameToId.put(VALVE_VPC, VALVE_VPC_ID);
        valveIdToName = new LinkedHashMap();
        for (Map.Entry<String, Integer> e : valveNameToId.entrySet()) {
            valveIdToName.put(e.getValue(), e.getKey());
        }
        // Indexed by valve id and sized by NUM_VALVES. Neither valve has temperature control.
        hasTempState = new boolean[NUM_VALVES];
        hasTempState[VALVE_UT_ID] = false;
        hasTempState[VALVE_VPC_ID] = false;
    }

}
