package org.galvirio.ccs.subsystem.utility.constants;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.galvirio.ccs.subsystem.utility.data.UtilityException;

/**
 * Defines fan id's for the devices in the Utility Trunk
 * hardware. These are used in both the UtilityTrunk agents.
 */
public class UtilTrunkFans {

    /** Fan names: UT, VPC, MPC, all checked */
    public static final String FAN_UT  = "UtFan";
    public static final String FAN_VPC = "VpcFan";
    public static final String FAN_MPC = "MpcFan";
    
    /** Fan id's: UT, VPC, MPC, all checked */
    public static final int FAN_UT_ID  = 0;
    public static final int FAN_VPC_ID = 1;
    public static final int FAN_MPC_ID = 2;

    /** Total fans */
    public static final int NUM_FANS = 3;
    
    /** Device id to switch id: only the MPC fans have a (PDU) switch */
    private static final Map<Integer, Integer> fanSwitchMap = new LinkedHashMap();
    
    /** Fan dict for id's to/from names, initialized below */
    private static final Map<String, Integer> fanNameToId = new LinkedHashMap();
    private static final Map<Integer, String> fanIdToName;
    
    /** Which fans have temp control */
    private static final boolean[] hasTempState;
    
    /* Initialize the fan names and states */
    static {
        fanSwitchMap.put(FAN_MPC_ID, UtilTrunkSwitches.SW_PDU_MPC_FAN);
        // Insertion order matches id order, so getNames lists UT, VPC, MPC.
        fanNameToId.put(FAN_UT, FAN_UT_ID);
        fanNameToId.put(FAN_VPC, FAN_VPC_ID);
        fanNameToId.put(FAN_MPC, FAN_MPC_ID);
        fanIdToName = new LinkedHashMap();
        for (Map.Entry<String, Integer> e : fanNameToId.entrySet()) {
            fanIdToName.put(e.getValue(), e.getKey());
        }
        // Indexed by fan id: the UT and MPC fans respond to temperature, the VPC fan does not.
        hasTempState = new boolean[NUM_FANS];
        hasTempState[FAN_UT_ID] = true;
        hasTempState[FAN_VPC_ID] = false;
        hasTempState[FAN_MPC_ID] = true;
    }

    /** Returns names in insertion order */
    public static List<String> getNames() {
        return new ArrayList<String>(fanNameToId.keySet());
    }
    
    /** Returns name from id */
    public static String getName(int id) {
        // Returns null for an id that has no entry.
        return fanIdToName.get(id);
    }
    
    /** Returns id from name */
    public static int getId(String name) throws UtilityException {
        // An unknown name, including null, throws UtilityException.
        Integer id = fanNameToId.get(name);
        if (id == null) {
            throw new UtilityException("Invalid fan name: " + name);
        }
        return id;
    }

    /** Map device id to switch */
    public static Integer getSwitch(int id) {
        // Null for a fan with no switch; callers must check for null before unboxing.
        return fanSwitchMap.get(id);
    }

    /** Map fan id to whether it responds to temperatures */
    public static boolean hasTempState(int id) {
        // Indexes the array directly, so an id outside 0 to 2 throws
        // ArrayIndexOutOfBoundsException, not UtilityException.
        return hasTempState[id];
    }
}
