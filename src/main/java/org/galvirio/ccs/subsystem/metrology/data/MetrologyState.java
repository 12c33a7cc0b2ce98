/*
 * Holds one snapshot of the metrology agent's state: every value is set once by the constructor,
 * read back by its getter, and rendered on one line by toString. All fields are final primitives,
 * so an instance cannot change after it is built.
 */
package org.galvirio.ccs.subsystem.metrology.data;

import java.io.Serializable;

/**
 * The state the metrology agent publishes: its configuration state (an index into
 * {@link MetrologyConfig.configuration_states}) and operating state (an index into
 * {@link MetrologyConfig.operating_states}), the gantry position (mm), the two displacement
 * heads' readings (mm) and the measurement settings.
 */
public class MetrologyState implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The constructor checks neither index, so any int, negative or out of range, is held exactly
     * as given.
     */
    private final int systemState, operState;
    private final double posx, posy, posz, displacement1, displacement2;
    private final int nsamples, measmode;
    private final double speed;

    /**
     * Arguments are positional, and neighbours share types, so swapping posx and posy, or nsamples
     * and measmode, still compiles but stores wrong values.
     */
    public MetrologyState(int systemState, int operState, double posx, double posy, double posz,
                          double displacement1, double displacement2, int nsamples, int measmode, double speed) {
        this.systemState = systemState;
        this.operState = operState;
        this.posx = posx;
        this.posy = posy;
        this.posz = posz;
        this.displacement1 = displacement1;
        this.displacement2 = displacement2;
        this.nsamples = nsamples;
        this.measmode = measmode;
        this.speed = speed;
    }

    public int getSystemState() {
        return systemState;
    }

    public int getOperState() {
        return operState;
    }

    public double getPosx() {
        return posx;
    }

    public double getPosy() {
        return posy;
    }

    public double getPosz() {
        return posz;
    }

    public double getDisplacement1() {
        return displacement1;
    }

    public double getDisplacement2() {
        return displacement2;
    }

    public int getNsamples() {
        return nsamples;
    }

    public int getMeasmode() {
        return measmode;
    }

    public double getSpeed() {
        return speed;
    }

    @Override
    public String toString() {
        // Positions are labelled x, y and z here rather than by their field names posx, posy and
        // posz.
        return "MetrologyState{systemState=" + systemState + ", operState=" + operState + ", x=" + posx + ", y=" + posy
                + ", z=" + posz + ", displacement1=" + displacement1 + ", displacement2=" + displacement2
                + ", nsamples=" + nsamples + ", measmode=" + measmode + ", speed=" + speed + "}";
    }
}
