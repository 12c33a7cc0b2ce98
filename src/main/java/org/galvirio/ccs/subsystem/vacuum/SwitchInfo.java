/*
 * Holds a fixed table from the subsystem's local switch numbers to hardware channel numbers; a
 * static initializer fills it once and getSwitch reads it.
 */
package org.galvirio.ccs.subsystem.vacuum;

import org.galvirio.ccs.subsystem.vacuum.constants.Switches;

/**
 * Maps local switch IDs to their physical hardware connections.
 */
public class SwitchInfo {

    /**
     * Indices up to 27 are written below, so Switches.NUM_SWITCHES must be at least 28 or class
     * initialization fails; entries that are not written stay 0.
     */
    private static final int[] localSwitches = new int[Switches.NUM_SWITCHES];

    /*
    * Switches are mapped from their local POV in the subsystem
    * to their hardware definition here.
     */
    static {
        localSwitches[0] = VacTurboDevice.SW_PUMP;
        localSwitches[1] = IonPumpDevice.CHAN_CIP1;
        localSwitches[2] = IonPumpDevice.CHAN_CIP2;
        localSwitches[3] = IonPumpDevice.CHAN_CIP3;
        localSwitches[4] = IonPumpDevice.CHAN_CIP4;
        localSwitches[5] = IonPumpDevice.CHAN_CIP5;
        localSwitches[6] = IonPumpDevice.CHAN_CIP6;

        localSwitches[7] = 1;
        localSwitches[8] = 7;
        // Each entry is placed by its index, not by statement order, so this line fills slot 24
        // even though it sits among slots 7 to 13.
        localSwitches[24] = VacMaq20Device.SW_CRYO_FLINE_VALVE;
        localSwitches[9] = VacTurboDevice.SW_PUMP;
        localSwitches[10] = IonPumpDevice.CHAN_HIP1;
        localSwitches[11] = IonPumpDevice.CHAN_HIP2;
        localSwitches[12] = 0;
        localSwitches[13] = 8;
        localSwitches[25] = VacMaq20Device.SW_HX_FLINE_VALVE;

        localSwitches[14] = VacMaq20Device.SW_INST_FTPP_VALVE;
        localSwitches[15] = VacMaq20Device.SW_INST_FTH_VALVE;
        localSwitches[16] = VacMaq20Device.SW_INST_L3H_VALVE;
        localSwitches[17] = VacMaq20Device.SW_INST_L3LF_VALVE;
        localSwitches[18] = 9;
        localSwitches[23] = VacMaq20Device.SW_INST_FLINE_VALVE;

        localSwitches[19] = 0;
        localSwitches[20] = 0;
        localSwitches[21] = 0;
        localSwitches[22] = 0;
        localSwitches[26] = VacTurboDevice.SW_VENT;
        localSwitches[27] = VacTurboDevice.SW_VENT;

    }

    /**
     * Several local IDs share a value (0 and 9 both give VacTurboDevice.SW_PUMP), so the result
     * alone does not name a device; an index outside the table throws
     * ArrayIndexOutOfBoundsException.
     */
    public static int getSwitch(int sw) {
        return localSwitches[sw];
    }

}
