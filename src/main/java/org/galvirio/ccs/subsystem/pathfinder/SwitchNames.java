package org.galvirio.ccs.subsystem.pathfinder;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The names of the PathFinder's switches: the turbo pump (1), the ion pump (2) and the gate
 * valve (3).
 */
public class SwitchNames {

    public static final Map<String, Integer> NAME_MAP = new LinkedHashMap<>();

    static {
        NAME_MAP.put("TurboPump", 1);
        NAME_MAP.put("IonPump", 2);
        NAME_MAP.put("GateValve", 3);
    }
}
