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

    /** The state as one with load set points: itself, else the same state word and period with set points 0. */
    public static RefrigState0 of(RefrigState state) {
        return state instanceof RefrigState0 ? (RefrigState0) state : new RefrigState0(state.getSystemState(), state.getTickMillis(), 0, 0);
    }

    public double getLoadPower() {
        return loadPower;
    }

    public double getLoadTemp() {
        return loadTemp;
    }
}
