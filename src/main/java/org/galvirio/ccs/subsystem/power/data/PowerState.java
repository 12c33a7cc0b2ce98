package org.galvirio.ccs.subsystem.power.data;

import java.io.Serializable;

/**
 * The state of a power agent: the period, in ms, of its state publication.
 */
public class PowerState implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int tickMillis;

    public PowerState(int tickMillis) {
        this.tickMillis = tickMillis;
    }

    public int getTickMillis() {
        return tickMillis;
    }

    @Override
    public String toString() {
        return "PowerState{tickMillis=" + tickMillis + "}";
    }
}
