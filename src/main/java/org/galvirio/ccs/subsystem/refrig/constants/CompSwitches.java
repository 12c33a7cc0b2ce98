package org.galvirio.ccs.subsystem.refrig.constants;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The switches of a compressor, by ID: ID_MAP gives the name a command takes, NAME_MAP the ID of
 * a name, DESCS the description shown. ColdCompState and CryoCompState list those each type has.
 */
public class CompSwitches {

    public final static int SW_COMPRESSOR = 0;
    public final static int SW_HEATER = 1;
    public final static int SW_VFD_POWER = 2;
    public final static int SW_ORIFICE_VALVE = 3;
    public final static int SW_COOLANT_VALVE = 4;
    public final static int SW_BYPASS_VALVE = 5;
    public final static int SW_SURGE_HEATER = 6;
    public final static int SW_ENABLE = 7;
    public final static int SW_OIL_HEATER = 8;
    public final static int NUM_SWITCHES = 9;

    public final static Map<Integer, String> ID_MAP = new LinkedHashMap<>();
    public final static Map<String, Integer> NAME_MAP = new LinkedHashMap<>();

    static {
        String[] names = {"Compressor", "Heater", "VfdPower", "OrificeValve", "CoolantValve", "BypassValve",
            "SurgeHeater", "Enable", "OilHeater"};
        for (int id = 0; id < names.length; id++) {
            ID_MAP.put(id, names[id]);
            NAME_MAP.put(names[id], id);
        }
    }

    public final static String[] DESCS = {
        "Compressor power", "Discharge heater", "VFD power", "Orifice valve", "Coolant valve", "Bypass valve",
        "Surge tank heater", "Compressor enable", "Oil heater",
    };
}
