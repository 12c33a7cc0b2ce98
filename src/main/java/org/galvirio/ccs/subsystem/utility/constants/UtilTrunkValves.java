package org.galvirio.ccs.subsystem.utility.constants;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.galvirio.ccs.subsystem.utility.data.UtilityException;

/**
 * Defines valve id's for the devices in the Utility Trunk
 * hardware. These are used in both the UtilityTrunk agents.
 */
public class UtilTrunkValves {

    /** Valve names: UT, VPC, MPC, all checked */
    public static final String VALVE_UT  = "UtValve";
    public static final String VALVE_VPC = "VpcValve";
    public static final String VALVE_MPC = "MpcValve";
    
    /** Valve id's: UT, VPC, MPC, all checked */
    public static final int VALVE_UT_ID  = 0;
    public static final int VALVE_VPC_ID = 1;
    public static final int VALVE_MPC_ID = 2;

    /** Total valve */
    public static final int NUM_VALVES   = 3;
    
    /** Valve dict for id's to/from names */
    private static final Map<String, Integer> valveNameToId = new LinkedHashMap();
    private static final Map<Integer, String> valveIdToName;
    
    /** Which valves have temp control */
    private static final boolean[] hasTempState;
    
    /* Initialize the valve maps and states */
    static {
        // Insertion order matches id order, so getNames lists UT, VPC, MPC.
        valveNameToId.put(VALVE_UT, VALVE_UT_ID);
        valveNameToId.put(VALVE_VPC, VALVE_VPC_ID);
        valveNameToId.put(VALVE_MPC, VALVE_MPC_ID);
        valveIdToName = new LinkedHashMap();
        for (Map.Entry<String, Integer> e : valveNameToId.entrySet()) {
            valveIdToName.put(e.getValue(), e.getKey());
        }
        // Indexed by valve id and sized by NUM_VALVES = 3. None of the three valves has
        // temperature control.
        hasTempState = new boolean[NUM_VALVES];
        hasTempState[VALVE_UT_ID] = false;
        hasTempState[VALVE_VPC_ID] = false;
        hasTempState[VALVE_MPC_ID] = false;
    }

    /** Returns names in insertion order */
    public static List<String> getNames() {
        return new ArrayList<String>(valveNameToId.keySet());
    }
    
    /** Returns name from id */
    public static String getName(int id) {
        // Returns null for an id that has no entry.
        return valveIdToName.get(id);
    }

    /** Returns id from name */
    public static int getId(String name) throws UtilityException {
        // An unknown name, including null, throws UtilityException.
        Integer id = valveNameToId.get(name);
        if (id == null) {
            throw new UtilityException("Invalid valve name: " + name);
        }
        return id;
    }
}
