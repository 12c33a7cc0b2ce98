package org.galvirio.ccs.subsystem.utility.constants;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.galvirio.ccs.subsystem.utility.data.UtilityException;

/**
 * Switch constants for the switches defined in the 
 * CcsOnly Mpm heartbeat hardware. These are used in the
 * MPM control and monitoring apps (UtilityTrunk and Cryostat)
 * to identify the switch id's.
 */
public class MpmSwitches {
    
    /** UT checked */
    public static final int SW_BLOCK_UT_POWER   = 0;
    /**
     * Ids run from 0 to 6 with no gaps, and NUM_SWITCHES = 7 is the highest id plus one.
     */
    public static final int SW_BLOCK_REB_POWER  = 1;
    public static final int SW_BLOCK_COOLANT    = 2;
    public static final int SW_BLOCK_COLD_REFG  = 3;
    public static final int SW_BLOCK_COLD_HEAT  = 4;
    public static final int SW_BLOCK_CRYO_REFG  = 5;
    public static final int SW_BLOCK_CRYO_HEAT  = 6;
    
    /** Total Switches */
    public static final int NUM_SWITCHES = 7;
    
    /** Map for names to/from ids */
    private static final Map<String, Integer> NAME_MAP = new LinkedHashMap();
    private static final Map<Integer, String> ID_MAP;

    static {
        // Names are inserted in a different order from the ids. getNames lists BlockColdHeat (id
        // 4) first and BlockUtPower (id 0) last, so a position in that list is not an id.
        NAME_MAP.put("BlockColdHeat", SW_BLOCK_COLD_HEAT);
        NAME_MAP.put("BlockColdRefg", SW_BLOCK_COLD_REFG);
        NAME_MAP.put("BlockCryoHeat", SW_BLOCK_CRYO_HEAT);
        NAME_MAP.put("BlockCryoRefg", SW_BLOCK_CRYO_REFG);
        NAME_MAP.put("BlockCoolant", SW_BLOCK_COOLANT);
        NAME_MAP.put("BlockRebPower", SW_BLOCK_REB_POWER);
        NAME_MAP.put("BlockUtPower", SW_BLOCK_UT_POWER);
        // ID_MAP follows the same insertion order, so iterating it yields ids 4, 3, 6, 5, 2, 1, 0.
        ID_MAP = new LinkedHashMap();
        for (Map.Entry<String, Integer> e : NAME_MAP.entrySet()) {
            ID_MAP.put(e.getValue(), e.getKey());
        }
    }

    /** Returns names in insertion order */
    public static List<String> getNames() {
        return new ArrayList<String>(NAME_MAP.keySet());
    }
    
    /**
     * Returns null for any id outside 0 to 6.
     */
    public static String getName(int id) {
        return ID_MAP.get(id);
    }
    
    /**
     * An unknown name, including null, throws UtilityException.
     */
    public static int getId(String name) throws UtilityException {
        Integer id = NAME_MAP.get(name);
        if (id == null) {
            throw new UtilityException("Invalid switch name: " + name);
        }
        return id;
    }

}
