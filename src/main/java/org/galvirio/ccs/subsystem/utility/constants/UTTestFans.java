package org.galvirio.ccs.subsystem.utility.constants;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Defines fan id's for the UT Test System
 * in the BOT hardware. These are used in these
 * UTTest agents
 */
public class UTTestFans {

    /** Fan names:  UT */
    public static final String FAN_UT  = "UtFan";
    
    /** Fan id's: UT */
    public static final int FAN_UT_ID  = 0;

    /** Total fans */
    public static final int NUM_FANS = 1;
    
    /** Device c'nt to switch id, initialized in the static block below */
    public static final Map<Integer, Integer> fanSwitchMap = new LinkedHashMap();

    /** Map for fan names to and from ID's */
    public static final Map<String, Integer> fanNameToId;
    public static final Map<Integer, String> fanIdToName;
    
    /** Which fans have temp control */
    public static final boolean[] hasTempState;
    
    /* Initialize the fan states */
    static {
        // The UT fan (id 0) maps to switch 5, the first id after the five power switches in
        // UTTestSwitches.
        fanSwitchMap.put(FAN_UT_ID, UTTestSwitches.SW_PDU_UT_FAN);
        fanNameToId = new LinkedHashMap();
        fanNameToId.put(FAN_UT, FAN_UT_ID);
        fanIdToName = new LinkedHashMap();
        for (Map.Entry<String, Integer> e : fanNameToId.entrySet()) {
            fanIdToName.put(e.getValue(), e.getKey());
        }
        // The array length is NUM_FANS = 1, so 0 is the only valid index.
        hasTempState = new boolean[NUM_FANS];
        hasTempState[FAN_UT_ID] = true;
    }

}
