/*
 * Holds the string names of seven switches and a lookup table that pairs each name with a distinct
 * integer from 0 through 6.
 */
package org.galvirio.ccs.subsystem.utility;

import java.util.HashMap;
import java.util.Map;

/**
 * Constants for the names given to switches.
 */
public class SwitchNames {

    public static final String BLOCK_COLD_HEAT = "BlockColdHeat";
    public static final String BLOCK_COLD_REFG = "BlockColdRefg";
    public static final String BLOCK_CRYO_HEAT = "BlockCryoHeat";
    public static final String BLOCK_CRYO_REFG = "BlockCryoRefg";
    public static final String BLOCK_COOLANT = "BlockCoolant";
    public static final String BLOCK_REB_POWER = "BlockRebPower";
    public static final String BLOCK_UT_POWER = "BlockUtPower";

    /**
     * The static block fills this map when the class loads, so callers can look up a name right
     * away. For example, BlockCoolant gives 2, and any other string gives null.
     */
    public static final Map<String, Integer> NAME_MAP = new HashMap<>();
    static {
        // The order of these calls does not matter. A HashMap does not iterate in insertion order
        // or by value.
        NAME_MAP.put(SwitchNames.BLOCK_COLD_HEAT, 4);
        NAME_MAP.put(SwitchNames.BLOCK_COLD_REFG, 3);
        NAME_MAP.put(SwitchNames.BLOCK_CRYO_HEAT, 6);
        NAME_MAP.put(SwitchNames.BLOCK_CRYO_REFG, 5);
        NAME_MAP.put(SwitchNames.BLOCK_COOLANT, 2);
        NAME_MAP.put(SwitchNames.BLOCK_REB_POWER, 1);
        NAME_MAP.put(SwitchNames.BLOCK_UT_POWER, 0);
    }
}
