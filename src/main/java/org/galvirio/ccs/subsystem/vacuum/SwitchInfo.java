package org.galvirio.ccs.subsystem.vacuum;

import org.galvirio.ccs.subsystem.vacuum.constants.Switches;

/**
 * Maps local switch IDs to their physical hardware connections.
 */
public class SwitchInfo {

    /**
     * Indexed by local switch ID 0..27. Each entry is the channel on that switch's hardware;
     * values repeat across IDs, so a value alone does not identify a switch.
     */
    private static final int[] localSwitches = new int[Switches.NUM_SWITCHES];

    /*
    * Switches are mapped from their local POV in the subsystem
    * to their hardware definition here.
     */
    static {
        localSwitches[0] = 0;
        localSwitches[1] = 3;
        localSwitches[2] = 4;
        localSwitches[3] = 5;
        localSwitches[4] = 6;
        localSwitches[5] = 7;
        localSwitches[6] = 8;

        localSwitches[7] = 1;
        localSwitches[8] = 7;
        localSwitches[24] = 5;
        localSwitches[9] = 0;
        localSwitches[10] = 0;
        localSwitches[11] = 1;
        localSwitches[12] = 0;
        localSwitches[13] = 8;
        localSwitches[25] = 6;

        localSwitches[14] = 0;
        localSwitches[15] = 1;
        localSwitches[16] = 2;
        localSwitches[17] = 3;
        localSwitches[18] = 9;
        localSwitches[23] = 4;

        localSwitches[19] = 0;
        localSwitches[20] = 0;
        localSwitches[21] = 0;
        localSwitches[22] = 0;
        localSwitches[26] = 1;
        localSwitches[27] = 1;

    }

    public static int getSwitch(int sw) {
        // An ID outside 0..27 throws ArrayIndexOutOfBoundsException.
        return localSwitches[sw];
    }

}
