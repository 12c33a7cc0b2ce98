package org.galvirio.ccs.subsystem.power.constants;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The switches of the ComCam quad box (and of the PathFinder one), numbered as in
 * {@link QuadBoxSwitches}: the BFR (device 0) and the four PDUs.
 */
public class ComCamQuadBoxSwitches {

    /** The number of switches of each device, its main switch not counted. */
    public static final int[] NUM_SWITCHES = {9, 2, 4, 2, 4};

    /** The name of each switch, by id. */
    public static final Map<Integer, String> switchIdToName;

    static {
        Map<Integer, String> m = new LinkedHashMap<>();
        m.put(1, "ExternalPower");
        m.put(2, "VatValve");
        m.put(4, "Shutter");
        m.put(5, "CryoTurboPump");
        m.put(6, "ScrollPump");
        m.put(7, "Pdu48VDirty");
        m.put(8, "Pdu24VDirty");
        m.put(10, "Pdu24VClean");
        m.put(11, "Pdu5VClean");
        m.put(0x10E, "OtmA");
        m.put(0x10F, "OtmB");
        m.put(0x200, "IonPump");
        m.put(0x206, "Gauges");
        m.put(0x207, "CryoRtdsHexMaq20");
        m.put(0x20B, "FesShutterHcus");
        m.put(0x2FF, "Main24VClean");
        m.put(0x305, "FilterChanger");
        m.put(0x308, "BoosterPump");
        m.put(0x3FF, "Main24VDirty");
        m.put(0x402, "CryoTelCtrl0");
        m.put(0x403, "CryoTelCtrl1");
        m.put(0x404, "CryoTelCtrl2");
        m.put(0x406, "RebPs0");
        m.put(0x4FF, "Main48VDirty");
        switchIdToName = Collections.unmodifiableMap(m);
    }
}
