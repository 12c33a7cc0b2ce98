package org.galvirio.ccs.subsystem.utility.constants;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.galvirio.ccs.subsystem.utility.data.UtilityException;

/**
 * Defines heater id's for the devices in the Utility Trunk
 * hardware. These are used in both the UtilityTrunk agents.
 */
public class UtilTrunkHeaters {

    /** Heater names: VPC1 VPC2 */
    public static final String HEATER_VPC1   = "VpcHeater1";
    public static final String HEATER_VPC2   = "VpcHeater2";
    
    /** Heater id's: VPC1 and VPC2 */
    public static final int HEATER_VPC1_ID   = 0;
    public static final int HEATER_VPC2_ID   = 1;

    /** Total heaters */
    public static final int NUM_VPC_HEATERS   = 2;
    /**
     * Both heaters are VPC heaters, so the two counts are equal here.
     */
    public static final int NUM_HEATERS   = 2;
    
    /** Device c'nt to switch id, initialized in the static block below */
    private static final Map<Integer, Integer> heaterSwitchMap = new LinkedHashMap();
    
    /** Heater dict for id's to/from names */
    private static final Map<String, Integer> heaterNameToId;
    private static final Map<Integer, String> heaterIdToName;
    
    /* Initialize the heater switches and names */
    static {
        // Heater ids 0 and 1 map to switch ids 0 and 1 in UtilTrunkSwitches. The heater and switch
        // ids match here, but only because of the current values.
        heaterSwitchMap.put(HEATER_VPC1_ID, UtilTrunkSwitches.SW_BFR_HEATER_1);
        heaterSwitchMap.put(HEATER_VPC2_ID, UtilTrunkSwitches.SW_BFR_HEATER_2);
        heaterNameToId = new LinkedHashMap();
        heaterNameToId.put(HEATER_VPC1, HEATER_VPC1_ID);
        heaterNameToId.put(HEATER_VPC2, HEATER_VPC2_ID);
        heaterIdToName = new LinkedHashMap();
        for (Map.Entry<String, Integer> e : heaterNameToId.entrySet()) {
            heaterIdToName.put(e.getValue(), e.getKey());
        }
    }

    /** Returns names in insertion order */
    public static List<String> getNames() {
        return new ArrayList<String>(heaterNameToId.keySet());
    }
    
    /** Returns name from id */
    public static String getName(int id) {
        // Returns null for an id that has no entry.
        return heaterIdToName.get(id);
    }

    /** Returns id from name */
    public static int getId(String name) throws UtilityException {
        // An unknown name, including null, throws UtilityException.
        Integer id = heaterNameToId.get(name);
        if (id == null) {
            throw new UtilityException("Invalid heater name: " + name);
        }
        return id;
    }

    /** Map device id to switch */
    public static int getSwitch(int id) {
        // The return type is int, so the map value is unboxed. An id with no switch (anything but
        // 0 or 1) throws NullPointerException.
        return heaterSwitchMap.get(id);
    }
}
