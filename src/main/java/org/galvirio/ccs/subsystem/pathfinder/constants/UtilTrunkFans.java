package org.galvirio.ccs.subsystem.pathfinder.constants;

import java.util.List;

import org.galvirio.ccs.subsystem.pathfinder.data.VacuumException;

/**
 * The PathFinder's fan: the utility trunk fan, id 0, which has a temperature control state.
 */
public class UtilTrunkFans {

    public static final String FAN_UT = "UtFan";
    public static final int FAN_UT_ID = 0;

    public static List<String> getNames() {
        return List.of(FAN_UT);
    }

    /** The name of a fan, or null. */
    public static String getName(int id) {
        return id == FAN_UT_ID ? FAN_UT : null;
    }

    public static int getId(String name) throws VacuumException {
        if (!FAN_UT.equals(name)) {
            throw new VacuumException("Invalid fan name: " + name);
        }
        return FAN_UT_ID;
    }

    public static boolean hasTempState(int id) {
        return id == FAN_UT_ID;
    }
}
