package org.galvirio.ccs.subsystem.power.constants;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The switches of the quad box: a switch id is {@code (device << 8) | channel}, the device
 * being 0 the BFR, 1 the 5V clean PDU, 2 the 24V clean PDU, 3 the 24V dirty PDU, 4 the 48V
 * dirty PDU, 5 the REB bulk supplies and 6 the HCU/PLC controls; channel 0xFF is a PDU's main
 * switch. Each switch has a name, unique in the box, by which commands reach it.
 */
public class QuadBoxSwitches {

    /** The number of switches of each device, its main switch not counted. */
    public static final int[] NUM_SWITCHES = {10, 12, 10, 7, 5, 5, 5};

    /** The name of each switch, by id. */
    public static final Map<Integer, String> switchIdToName;

    static {
        Map<Integer, String> m = new LinkedHashMap<>();
        String[] bfr = {"Pdu48VDirty", "Pdu24VDirty", "TrimHeaters", "BfrRebPs0-2", "BfrRebPs3-5", "BfrRebPs6-8",
            "BfrRebPs9-12", "BfrRebPsSpare", "Pdu24VClean", "Pdu5VClean"};
        for (int i = 0; i < bfr.length; i++) {
            m.put(0x02 + i, bfr[i]);
        }
        for (int i = 0; i < 12; i++) {
            m.put(0x108 + i, "Otm" + i / 2 + (i % 2 == 0 ? "A" : "B"));
        }
        String[] clean24 = {"IonPumps", null, "FesChanger24VC", "BodyMaq20", "ShtrPlc1", "ShtrPlc2", "FesCarousel24VC",
            "FesLoader24VC", "CryoMaq20", "Gauges", "IntValves"};
        String[] dirty24 = {"FesChanger24VD", "FesLoader24VD", "CryoTurbo", "HexTurbo", "FesClamps", "FesBrakes", "ShtrBrakes"};
        String[] dirty48 = {"FesCarousel48V", null, "ShtrMotor1", "ShtrMotor2", "MpcFan", "FesHeater"};
        String[] rebPs = {"RebPs0-2", "RebPs3-5", "RebPs6-8", "RebPs9-12", "RebPsSpare"};
        String[] hcu = {"RebPsHcu", "CryostatHcu", "FesHcu", "ShutterHcu", "FesPlc"};
        String[][] devices = {null, null, clean24, dirty24, dirty48, rebPs, hcu};
        for (int dev = 2; dev < devices.length; dev++) {
            for (int chan = 0; chan < devices[dev].length; chan++) {
                if (devices[dev][chan] != null) {
                    m.put((dev << 8) | chan, devices[dev][chan]);
                }
            }
        }
        m.put(0x2FF, "Main24VClean");
        m.put(0x3FF, "Main24VDirty");
        m.put(0x4FF, "Main48VDirty");
        switchIdToName = Collections.unmodifiableMap(m);
    }

    /** The name of a switch; null for an unknown id. */
    public static String getSwitchName(int swId) {
        return switchIdToName.get(swId);
    }
}
