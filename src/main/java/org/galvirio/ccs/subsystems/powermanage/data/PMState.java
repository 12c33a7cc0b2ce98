package org.galvirio.ccs.subsystems.powermanage.data;

import java.io.Serializable;

/**
 * The state of the power-management test stand: bit j of the system state is set when channel j
 * is inside its fault limits; bit j of a change mask when that limit of channel j changed since
 * the configuration was last saved.
 */
public class PMState implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int systemState;
    private final int uFLimitChange;
    private final int oFLimitChange;
    private final int uWLimitChange;
    private final int oWLimitChange;
    private final int tickMillis;

    public PMState(int state, int uFChange, int oFChange, int uWChange, int oWChange, int tickMillis) {
        this.systemState = state;
        this.uFLimitChange = uFChange;
        this.oFLimitChange = oFChange;
        this.uWLimitChange = uWChange;
        this.oWLimitChange = oWChange;
        this.tickMillis = tickMillis;
    }

    public int getSystemState() {
        return systemState;
    }

    public int getUFLimitChange() {
        return uFLimitChange;
    }

    public int getOFLimitChange() {
        return oFLimitChange;
    }

    public int getUWLimitChange() {
        return uWLimitChange;
    }

    public int getOWLimitChange() {
        return oWLimitChange;
    }

    public int getTickMillis() {
        return tickMillis;
    }

    @Override
    public String toString() {
        return String.format("state 0x%x, changed limits: under fault 0x%x, over fault 0x%x, under warning 0x%x, over warning 0x%x; tick %d ms",
                systemState, uFLimitChange, oFLimitChange, uWLimitChange, oWLimitChange, tickMillis);
    }
}
