/*
 * Holds the stage scan settings for a metrology subsystem as a serializable value object. The
 * enums name configuration states, scan points, displacement summing modes, scan modes, operating
 * states and alert events. Each stage parameter is an array with one slot per configuration state,
 * indexed by that state's ordinal. The current configuration and operating states are kept as
 * plain ints with getters and setters. toString walks every configuration state and joins that
 * state's slot from most of the arrays into one string.
 */
package org.galvirio.ccs.subsystem.metrology.data;

import java.io.Serializable;

import org.galvirio.ccs.bus.data.Alert;

/**
 * Default Java serialization writes every field, because none is transient: the two state ints,
 * every per-state array and configFile.
 */
public class MetrologyConfig implements Serializable {

    /**
     * The getter and setter for operating state work on a plain int, so nothing in this class
     * converts between that int and these constants.
     */
    public enum operating_states {
            IDLE,
            SCANNING,
            DOWN,
    }

    /**
     * Does nothing itself: the field initializers create every array with MAXSTATES slots, each
     * holding 0 or 0.0, and leave cfgstate and operatingstate at 0.
     */
    public MetrologyConfig() {
    }

    /**
     * There are 15 constants, and each one's ordinal is its index into the per-state arrays.
     * Adding a constant makes MAXSTATES and every array larger. Reordering the constants changes
     * which slot belongs to which state, and that includes instances that were already serialized.
     */
    public enum configuration_states {
            RTM,
            RTM_Explore,
            RTM_calib,
            BASEPLATE,
            SCAN3,
            SCAN4,
            CCD00,
            CCD01,
            CCD02,
            CCD10,
            CCD11,
            CCD12,
            CCD20,
            CCD21,
            CCD22,
    }

    /**
     * There are 150 constants, and each one's ordinal equals the number in its name:
     * Point42.ordinal() is 42.
     */
    public enum pointset_states { Point0,
                                  Point1,
                                  Point2,
                                  Point3,
                                  Point4,
                                  Point5,
                                  Point6,
                                  Point7,
                                  Point8,
                                  Point9,
                                  Point10,
                                  Point11,
                                  Point12,
                                  Point13,
                                  Point14,
                                  Point15,
                                  Point16,
                                  Point17,
                                  Point18,
                                  Point19,
                                  Point20,
                                  Point21,
                                  Point22,
                                  Point23,
                                  Point24,
                                  Point25,
                                  Point26,
                                  Point27,
                                  Point28,
                                  Point29,
                                  Point30,
                                  Point31,
                                  Point32,
                                  Point33,
                                  Point34,
                                  Point35,
                                  Point36,
                                  Point37,
                                  Point38,
                                  Point39,
                                  Point40,
                                  Point41,
                                  Point42,
                                  Point43,
                                  Point44,
                                  Point45,
                                  Point46,
                                  Point47,
                                  Point48,
                                  Point49,
                                  Point50,
                                  Point51,
                                  Point52,
                                  Point53,
                                  Point54,
                                  Point55,
                                  Point56,
                                  Point57,
                                  Point58,
                                  Point59,
                                  Point60,
                                  Point61,
                                  Point62,
                                  Point63,
                                  Point64,
                                  Point65,
                                  Point66,
                                  Point67,
                                  Point68,
                                  Point69,
                                  Point70,
                                  Point71,
                                  Point72,
                                  Point73,
                                  Point74,
                                  Point75,
                                  Point76,
                                  Point77,
                                  Point78,
                                  Point79,
                                  Point80,
                                  Point81,
                                  Point82,
                                  Point83,
                                  Point84,
                                  Point85,
                                  Point86,
                                  Point87,
                                  Point88,
                                  Point89,
                                  Point90,
                                  Point91,
                                  Point92,
                                  Point93,
                                  Point94,
                                  Point95,
                                  Point96,
                                  Point97,
                                  Point98,
                                  Point99,
                                  Point100,
                                  Point101,
                                  Point102,
                                  Point103,
                                  Point104,
                                  Point105,
                                  Point106,
                                  Point107,
                                  Point108,
                                  Point109,
                                  Point110,
                                  Point111,
                                  Point112,
                                  Point113,
                                  Point114,
                                  Point115,
                                  Point116,
                                  Point117,
                                  Point118,
                                  Point119,
                                  Point120,
                                  Point121,
                                  Point122,
                                  Point123,
                                  Point124,
                                  Point125,
                                  Point126,
                                  Point127,
                                  Point128,
                                  Point129,
                                  Point130,
                                  Point131,
                                  Point132,
                                  Point133,
                                  Point134,
                                  Point135,
                                  Point136,
                                  Point137,
                                  Point138,
                                  Point139,
                                  Point140,
                                  Point141,
                                  Point142,
                                  Point143,
                                  Point144,
                                  Point145,
                                  Point146,
                                  Point147,
                                  Point148,
                                  Point149,
    }

    /**
     * Four displacement summing modes; no field in this class refers to them.
     */
    public enum Displacement_Summing_Modes { NormalDispSum,
            DisplacementHead1Only,
            DisplacementHead2Only,
            DisplacementDiff
    }

    /**
     * Three scan modes; no field in this class refers to them.
     */
    public enum ScanMode { StepScan,
            NoStepScan,
            PointList
    }

    /**
     * Each event constant turns into a bus Alert through getAlert.
     */
    public enum EVENT_ID { POSX,   // Gantry far away from ref pt
            POSY,
            POSZ,
            KEYENCE,        // Keyence too close to target exception
            PWR     // power supply faults
    ;

        /**
         * Builds a new Alert on every call from the constant's name and a fixed message, so two
         * calls never return the same object. For example, PWR gives new Alert("PWR", "Alert
         * raised for PWR").
         */
        public Alert getAlert() {
            return new Alert(name(), "Alert raised for " + name());
        }
    };

    /**
     * Set once when the class initializes, to the count of configuration_states, which is 15. The
     * field is public and not final. Arrays take their size from its value when an instance is
     * built, and toString reads up to ordinal 14, so a smaller value makes toString throw
     * ArrayIndexOutOfBoundsException.
     */
    public static int MAXSTATES = configuration_states.values().length;
    // ------------------ Stage params ---------------------
    private int cfgstate = 0;

    /**
     * Kept as a plain int with a default of 0, like cfgstate.
     */
    private int operatingstate = 0;


    /**
     * Like each stage array below, holds one value per configuration state at that state's
     * ordinal. For example, the SCAN3 start is startx[4], because RTM, RTM_Explore, RTM_calib and
     * BASEPLATE take slots 0 to 3.
     */
    private double startx[] = new double[MAXSTATES];

    private double stopx[] = new double[MAXSTATES];

    private double dx[] = new double[MAXSTATES];

    private double starty[] = new double[MAXSTATES];

    private double stopy[] = new double[MAXSTATES];

    private double dy[] = new double[MAXSTATES];

    private double cornerang[] = new double[MAXSTATES];

    /**
     * rotation angle
     */
    private double rotation[] = new double[MAXSTATES];

    /**
     * Int arrays start with every slot at 0, and the double arrays start at 0.0.
     */
    private int nsamples[] = new int[MAXSTATES];

    private int measmode[] = new int[MAXSTATES];

    private double acceleration[] = new double[MAXSTATES];

    private double speed[] = new double[MAXSTATES];

    /**
     * config file
     */
    private String configFile;

    /**
     * Builds one segment per configuration state, in ordinal order, so the result covers all 15
     * states.
     */
    @Override
    public String toString() {
        String line = "";
        for (configuration_states stat : configuration_states.values()) {

            // The ordinal picks the same slot in each array, which keeps each segment's values
            // together for a single state.
            int icfg = stat.ordinal();
            // Segments are joined with no separator or newline. For a fresh instance the text
            // reads "...speed=0.0state=RTM_Explore, startx=0.0, ...", with each new state starting
            // right after the previous speed value.
            line += "state=" + stat.name()
                    + ", startx=" + startx[icfg]
                    + ", stopx=" + stopx[icfg]
                    + ", dx=" + dx[icfg]
                    + ", starty=" + starty[icfg]
                    + ", stopy=" + stopy[icfg]
                    + ", dy=" + dy[icfg]
                    + ", nsamples=" + nsamples[icfg]
                    + ", measmode=" + measmode[icfg]
                    + ", acceleration=" + acceleration[icfg]
                    + ", speed=" + speed[icfg];
        }

        return line;
    }

    /**
     * Stores any int it is given, including negative values or values of MAXSTATES or more.
     */
    public void setCfgState(int cfgstate) {
        this.cfgstate = cfgstate;
    }

    public int getCfgstate() {
        return cfgstate;
    }

    /**
     * Returns the stored int, which is 0 until setOperatingState is called.
     */
    public int getOperatingState() {
        return operatingstate;
    }

    /**
     * Stores any int with no range check, even though operating_states has only three constants.
     */
    public void setOperatingState(int operatingstate) {
        this.operatingstate = operatingstate;
    }
}
