package org.galvirio.ccs.subsystem.utility.constants;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Defines fan id's for the Purge Test System
 * in the BOT hardware. These are used in these
 * PurgeTest agents
 */
public class PurgeTestFans {

    /** Fan names: MPC, VPC, UT */
    public static final String FAN_MPC  = "MpcFan";
    public static final String FAN_VPC  = "VpcFan";
    public static final String FAN_UT  = "UtFan";
    
    /** Fan id's: MPC, VPC, UT */
    public static final int FAN_MPC_ID  = 0;
    public static final int FAN_VPC_ID  = 1;
    public static final int FAN_UT_ID  = 2;

    /** Total fans */
    public static final int NUM_FANS = 3;
    
    /** Device c'nt to switch id, initialized in the static block below */
    public static final Map<Integer, Integer> fanSwitchMap = new LinkedHashMap();

    /** Map for fan names to and from ID's */
    public static final Map<String, Integer> fanNameToId;
    public static final Map<Integer, String> fanIdToName;
    
    /** Which fans have temp control */
    public static final boolean[] hasTempState;
    
    /* Initialize the fan states */
    static {
        // Fan ids map to switch ids out of order: the MPC fan (0) uses switch 9, the VPC fan (1)
        // uses switch 8, and the UT fan (2) uses switch 10.
        fanSwitchMap.put(FAN_MPC_ID, PurgeTestSwitches.SW_PDU_MPC_FAN);
        fanSwitchMap.put(FAN_VPC_ID, PurgeTestSwitches.SW_PDU_VPC_FAN);
        fanSwitchMap.put(FAN_UT_ID, PurgeTestSwitches.SW_PDU_UT_FAN);
        fanNameToId = new LinkedHashMap();
        fanNameToId.put(FAN_MPC, FAN_MPC_ID);
        fanNameToId.put(FAN_VPC, FAN_VPC_ID);
        fanNameToId.put(FAN_UT, FAN_UT_ID);
        fanIdToName = new LinkedHashMap();
        // Built from fanNameToId, so the fan ids must stay distinct or a later name replaces an
        // earlier one.
        for (Map.Entry<String, Integer> e : fanNameToId.entrySet()) {
            fanIdToName.put(e.getValue(), e.getKey());
        }
        // The array is indexed by fan id and sized by NUM_FANS. An id of NUM_FANS or more would
        // fail here while the class initializes.
        hasTempState = new boolean[NUM_FANS];
        hasTempState[FAN_MPC_ID] = true;
        hasTempState[FAN_VPC_ID] = false;
        hasTempState[FAN_UT_ID] = true;
    }

}
