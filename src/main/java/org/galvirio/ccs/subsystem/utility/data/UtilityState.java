/*
 * An immutable snapshot: every field is final and set once by the constructor, and only getters
 * follow, so a changed value needs a new instance. It is serializable for sending as a whole.
 */
package org.galvirio.ccs.subsystem.utility.data;

import java.io.Serializable;

/** The state of the aux-test fan control, published as "UtilityState". */
public class UtilityState implements Serializable {

    /**
     * Java serialization checks this value when deserializing.
     */
    private static final long serialVersionUID = 1L;

    private final int tickMillis;
    private final int ctrlState;
    private final double coldTemp;
    private final double dutyCycle;
    private final double gain;
    private final double timeConstant;

    /**
     * Arguments are stored as given, with no range checks.
     */
    public UtilityState(int tickMillis, int ctrlState, double coldTemp, double dutyCycle, double gain, double timeConstant) {
        this.tickMillis = tickMillis;
        this.ctrlState = ctrlState;
        this.coldTemp = coldTemp;
        this.dutyCycle = dutyCycle;
        this.gain = gain;
        this.timeConstant = timeConstant;
    }

    public int getTickMillis() {
        return tickMillis;
    }

    public int getCtrlState() {
        return ctrlState;
    }

    public double getColdTemp() {
        return coldTemp;
    }

    public double getDutyCycle() {
        return dutyCycle;
    }

    public double getGain() {
        return gain;
    }

    public double getTimeConstant() {
        return timeConstant;
    }

    @Override
    public String toString() {
        // Labels are shortened from the field names, so tickMillis prints as tick, dutyCycle as
        // duty and timeConstant as timeConst.
        return "UtilityState{tick=" + tickMillis + ", ctrlState=" + ctrlState + ", coldTemp=" + coldTemp
                + ", duty=" + dutyCycle + ", gain=" + gain + ", timeConst=" + timeConstant + "}";
    }
}
