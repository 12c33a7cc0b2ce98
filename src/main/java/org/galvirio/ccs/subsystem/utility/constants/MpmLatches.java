package org.galvirio.ccs.subsystem.utility.constants;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.galvirio.ccs.subsystem.utility.data.UtilityException;

/**
 * Latch constants for the latches defined in the 
 * CcsOnly Mpm heartbeat hardware. These are used in the
 * MPM control and monitoring apps (UtilityTrunk and Cryostat)
 * to identify the latch id's.
 * 
 * The Cryostat runs the full MPM so needs all of these, and
 * the UtilityTrunk runs just the Heartbeat hardware and only
 * needs the first five.
 */
public class MpmLatches {
    
    /** UT checked */
    public static final int LATCH_UT_TEMP = 0;
    /**
     * The first five ids (0 to 4) are the heartbeat-only latches. Ids 5 to 10 follow them without
     * gaps, and NUM_LATCHES = 11 is the highest id plus one.
     */
    public static final int LATCH_UT_LEAK = 1;
    public static final int LATCH_UT_LEAK_FAULT = 2;
    public static final int LATCH_UT_SMOKE = 3;
    public static final int LATCH_UT_SMOKE_FAULT = 4;
    /* these are only used for the Cryo MPM */
    public static final int LATCH_COLD_TEMP_HIGH = 5;
    public static final int LATCH_COLD_TEMP_LOW = 6;
    public static final int LATCH_CRYO_TEMP_HIGH = 7;
    public static final int LATCH_CRYO_TEMP_LOW = 8;
    public static final int LATCH_CRYO_VACUUM = 9;
    public static final int LATCH_HEX_VACUUM = 10;
    
    /** Total Latches */
    public static final int NUM_LATCHES = 11;
    
    /**
     * A LinkedHashMap keeps insertion order, so getNames returns names in the order of the puts
     * below. Here that order also matches id order.
     */
    private static final Map<String, Integer> NAME_MAP = new LinkedHashMap();
    private static final Map<Integer, String> ID_MAP;

    static {
        NAME_MAP.put("UTTemp",          LATCH_UT_TEMP);
        NAME_MAP.put("UTLeak",          LATCH_UT_LEAK);
        NAME_MAP.put("UTLeakFault",     LATCH_UT_LEAK_FAULT);
        NAME_MAP.put("UTSmoke",         LATCH_UT_SMOKE);
        NAME_MAP.put("UTSmokeFault",    LATCH_UT_SMOKE_FAULT);
        NAME_MAP.put("ColdTempHigh",    LATCH_COLD_TEMP_HIGH);
        NAME_MAP.put("ColdTempLow",     LATCH_COLD_TEMP_LOW);
        NAME_MAP.put("CryoTempHigh",    LATCH_CRYO_TEMP_HIGH);
        NAME_MAP.put("CryoTempLow",     LATCH_CRYO_TEMP_LOW);
        NAME_MAP.put("CryoVacuum",      LATCH_CRYO_VACUUM);
        NAME_MAP.put("HexVacuum",       LATCH_HEX_VACUUM);
        // The reverse map is built from the forward map. Each id maps back to one name only while
        // the ids stay distinct; with a duplicate id, the later name would win.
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
     * Returns null for an id that has no entry, for example 11 or -1. It throws no exception.
     */
    public static String getName(int id) {
        return ID_MAP.get(id);
    }
    
    /**
     * A name that is unknown, wrongly cased or null throws UtilityException instead of returning a
     * sentinel id.
     */
    public static int getId(String name) throws UtilityException {
        Integer id = NAME_MAP.get(name);
        if (id == null) {
            throw new UtilityException("Invalid latch name: " + name);
        }
        return id;
    }
}
