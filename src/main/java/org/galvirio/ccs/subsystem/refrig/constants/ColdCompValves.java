/*
 * Defines the three valve indices of a cold compressor, with maps from index to short name and
 * back, and a description array that uses the same indices.
 */
package org.galvirio.ccs.subsystem.refrig.constants;

import java.util.LinkedHashMap;
import java.util.Map;

public class ColdCompValves {
    public final static int VALVE_HGB = 0;
    public final static int VALVE_COOLANT = 1;
    public final static int VALVE_EEPR = 2;
    public final static int NUM_VALVES = 3;
    
    /**
     * LinkedHashMap keeps insertion order, so iterating ID_MAP gives indices 0, 1, 2 in turn.
     */
    public final static Map<Integer, String> ID_MAP;
    public final static Map<String, Integer> NAME_MAP;

    static {
        ID_MAP = new LinkedHashMap<Integer, String>();
        ID_MAP.put(VALVE_HGB, "HGB");
        ID_MAP.put(VALVE_COOLANT, "Coolant");
        ID_MAP.put(VALVE_EEPR, "EEPR");

        NAME_MAP = new LinkedHashMap<String, Integer>();
        // NAME_MAP is built by inverting ID_MAP, so it must come after ID_MAP is filled; for
        // example "Coolant" maps back to 1.
        for (Map.Entry<Integer, String> e : ID_MAP.entrySet()) {
            NAME_MAP.put(e.getValue(), e.getKey());
        }
    }

    /**
     * Entries line up with the valve indices, so DESCS[VALVE_EEPR] is "EEPR valve".
     */
    public final static String[] DESCS = {
        "HGB valve", "Coolant valve", "EEPR valve",
    };
}
