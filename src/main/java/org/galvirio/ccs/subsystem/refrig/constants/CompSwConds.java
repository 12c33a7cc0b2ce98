package org.galvirio.ccs.subsystem.refrig.constants;

/**
 * The error conditions of a compressor that the agent itself checks, by ID.
 */
public class CompSwConds {

    public final static int SWC_VFD_STATE = 7;
    public final static int NUM_SW_CONDITIONS = 12;

    public final static String[] DESCS = {
        "Disch. press. high", "Disch. temp. high", "Suction temp. low", "Input power lost", "Phase sep. temp. high",
        "Current high", "Surge press. high", "VFD state bad", "Return press. low", "Oil temp. high",
        "Liquid temp. low", "Cabinet temp. high",
    };
}
