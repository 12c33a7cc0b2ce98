package org.galvirio.ccs.subsystem.refrig.constants;

/**
 * The latched error conditions of a compressor's PLC, by ID.
 */
public class CompLatches {

    public final static int NUM_LATCHES = 10;

    public final static String[] DESCS = {
        "Discharge pressure", "Discharge temperature", "Suction temperature", "Current overload", "Phase loss",
        "Smoke detected", "Sensor failure", "Enclosure temperature", "Phase separator temp.", "VFD fault",
    };
}
