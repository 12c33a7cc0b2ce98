/*
 * Gives the number of compressor PLC running conditions and a display description for each,
 * indexed by condition ID.
 */
package org.galvirio.ccs.subsystem.refrig.constants;

/**
 * The running conditions of a compressor's PLC, by ID.
 */
public class CompConditions {

    public final static int NUM_CONDITIONS = 18;

    /**
     * Entry i describes condition i, and the eighteen entries match NUM_CONDITIONS.
     */
    public final static String[] DESCS = {
        "Key switch on", "Power OK", "Run requested", "Disch. press. OK", "Disch. temp. OK", "Suction temp. OK",
        "VFD ready", "Current OK", "Phases OK", "No smoke", "Sensors OK", "Enclosure temp. OK", "Latches clear",
        "Cooling OK", "Phase sep. temp. OK", "Oil level OK", "Surge press. OK", "Return press. OK",
    };
}
