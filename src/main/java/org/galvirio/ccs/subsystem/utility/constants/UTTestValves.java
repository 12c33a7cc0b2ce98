package org.galvirio.ccs.subsystem.utility.constants;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Defines valve id's for the UT Test System
 * in the BOT hardware. These are used in these
 * UTTest agents.
 */
public class UTTestValves {

    /** Valve names: UT */
    public static final String VALVE_UT  = "UtValve";
    
    /** Valve id's: UT */
    public static final int VALVE_UT_ID  = 0;

    /** Total valves */
    public static final int NUM_VALVES   = 1;
    
    /** Map for names to and from ID's */
    public static final Map<String, Integer> valveNameToId = new LinkedHashMap();
    public static final Map<Integer, String> valveIdToName;
    
    /** Which valves have temp control */
    public static final boolean[] hasTempState;
    
    /* Initialize the valve maps and states */
    static {
        // There is a single valve, so both maps hold one entry and any other id returns null from
        // valveIdToName.
        valveNameToId.put(VALVE_UT, VALVE_UT_ID);
        valveIdToName = new LinkedHashMap();
        for (Map.Entry<String, Integer> e : valveNameToId.entrySet()) {
            valveIdToName.put(e.getValue(), e.getKey());
        }
        // The array length is NUM_VALVES = 1, so 0 is the only valid index.
        hasTempState = new boolean[NUM_VALVES];
        hasTempState[VALVE_UT_ID] = false;
    }

}
