package org.galvirio.ccs.subsystem.refrig.data;

/**
 * The state of an older test stand with a heat load: the state word and update period, with the
 * load's power (W) and temperature (C) set points.
 */
public class RefrigState0 extends RefrigState {

    private static final long serialVersionUID = 1L;

    private final double loadPower;
    private final double loadTemp;

    public RefrigState0(int state, int tickMillis, double loadPower, double loadTemp) {
        super(state, tickMillis, 0, 0);
        this.loadPower = loadPower;
        this.loadTemp = loadTemp;
    }

    public double getLoadPower() {
        return loadPower;
    }

    public double getLoadTemp() {
        return loadTemp;
    }
}
