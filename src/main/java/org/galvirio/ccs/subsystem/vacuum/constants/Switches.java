/*
 * Builds, once at class load, a fixed table over the switch ids 0 to 27: each id's name, the id of
 * the device that works it, and a map from name to id. The static block fills the two arrays and
 * the map together through add, and the lookups afterwards only read them. An id never passed to
 * add keeps a null name and device -1.
 */
package org.galvirio.ccs.subsystem.vacuum.constants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.galvirio.ccs.subsystem.pathfinder.data.VacuumException;

/**
 * The vacuum switches: their ids (0 to 27), names and the ids of the switch devices that work
 * them (SwitchDevice.getSwitchDevice; SwitchInfo gives the channel on that device). A switch with
 * no device is -1.
 */
public class Switches {

    public static final int DEVC_ION_PUMP = 1;
    public static final int DEVC_PLC = 2;
    public static final int DEVC_CRYO_TURBO = 3;
    public static final int DEVC_HX_TURBO = 4;
    public static final int DEVC_MAQ20 = 9;

    public static final int NUM_SWITCHES = 28;

    private static final String[] names = new String[NUM_SWITCHES];
    private static final int[] devices = new int[NUM_SWITCHES];
    /**
     * Insertion order is kept, so getNames lists the switches in the order of the add calls, not
     * by id.
     */
    private static final Map<String, Integer> ids = new LinkedHashMap<>();

    static {
        // Without this fill an unused id would read as device 0; ids 8, 13 and 19 to 22 keep -1
        // and a null name.
        Arrays.fill(devices, -1);
        add(0, "CryoTurboPump", DEVC_CRYO_TURBO);
        add(26, "CryoTurboVentValve", DEVC_CRYO_TURBO);
        for (int sw = 1; sw <= 6; sw++) {
            add(sw, "CryoIonPump" + sw, DEVC_ION_PUMP);
        }
        add(7, "CryoGateValve", DEVC_PLC);
        add(24, "CryoForelineValve", DEVC_MAQ20);
        add(9, "HxTurboPump", DEVC_HX_TURBO);
        add(27, "HxTurboVentValve", DEVC_HX_TURBO);
        add(10, "HxIonPump1", DEVC_ION_PUMP);
        add(11, "HxIonPump2", DEVC_ION_PUMP);
        add(12, "HxGateValve", DEVC_PLC);
        add(25, "HxForelineValve", DEVC_MAQ20);
        add(14, "FtppValve", DEVC_MAQ20);
        add(15, "FthValve", DEVC_MAQ20);
        add(16, "L3hValve", DEVC_MAQ20);
        add(17, "L3lfValve", DEVC_MAQ20);
        add(23, "InstForelineValve", DEVC_MAQ20);
        // Named, but reported with device -1 like the unused ids.
        add(18, "InstScrollPump", -1);
    }

    private static void add(int id, String name, int device) {
        names[id] = name;
        devices[id] = device;
        ids.put(name, id);
    }

    /** The name of a switch, or null. */
    public static String getName(int id) {
        // An id outside 0 to 27 throws ArrayIndexOutOfBoundsException rather than returning null.
        return names[id];
    }

    public static int getId(String name) throws VacuumException {
        Integer id = ids.get(name);
        if (id == null) {
            throw new VacuumException("Invalid switch name: " + name);
        }
        return id;
    }

    public static List<String> getNames() {
        return new ArrayList<>(ids.keySet());
    }

    /** The id of the device working a switch, or -1. */
    public static int getDevice(int id) {
        return devices[id];
    }
}
