/*
 * Seven trim heaters get fixed ids 0 to 6 and display names, with lookups in both directions. A
 * static initializer fills ID_MAP, then builds NAME_MAP by inverting it, so the two maps always
 * agree. Lookups return null for an unknown key.
 */
package org.galvirio.ccs.subsystem.refrig.constants;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TrimHeaters {
    public static final int TRIM_HEATER_CRYO = 0;
    public static final int TRIM_HEATER_COLD = 1;
    public static final int TRIM_HEATER_COLD_MYE = 2;
    public static final int TRIM_HEATER_COLD_PYE = 3;
    public static final int TRIM_HEATER_COLD_C = 4;
    public static final int TRIM_HEATER_COLD_MYC = 5;
    public static final int TRIM_HEATER_COLD_PYC = 6;
    public static final int NUM_TRIM_HEATERS = 7;
    public static final Map<Integer, String> ID_MAP = new LinkedHashMap<>();
    public static final Map<String, Integer> NAME_MAP;

    static {
        ID_MAP.put(TRIM_HEATER_CRYO, "Cryo");
        ID_MAP.put(TRIM_HEATER_COLD, "Cold");
        ID_MAP.put(TRIM_HEATER_COLD_MYE, "ColdMye");
        ID_MAP.put(TRIM_HEATER_COLD_PYE, "ColdPye");
        ID_MAP.put(TRIM_HEATER_COLD_C, "ColdC");
        ID_MAP.put(TRIM_HEATER_COLD_MYC, "ColdMyc");
        ID_MAP.put(TRIM_HEATER_COLD_PYC, "ColdPyc");

        // NAME_MAP is filled in ID_MAP's insertion order, because both are LinkedHashMaps, so its
        // names run Cryo, Cold, ColdMye and on to ColdPyc.
        NAME_MAP = new LinkedHashMap<>();
        for (Map.Entry<Integer, String> e : ID_MAP.entrySet()) {
            NAME_MAP.put(e.getValue(), e.getKey());
        }
    }

    public static Integer getHeaterId(String name) {
        return NAME_MAP.get(name);
    }

    public static String getHeaterName(int id) {
        return ID_MAP.get(id);
    }

    /**
     * Each call builds a new list, so changing it leaves NAME_MAP untouched.
     */
    public static List<String> getHeaterNames() {
        return new ArrayList<>(NAME_MAP.keySet());
    }
}
