/*
 * Serializable holder for one immutable tick interval in milliseconds, with a constant KEY string.
 */
package org.galvirio.ccs.subsystem.ats.data;

import java.io.Serializable;

public class AtsState implements Serializable {
    
    /**
     * Set once by the constructor, with no range check, so zero or negative values are kept as
     * given.
     */
    private final int tickMillis;
    public static final String KEY = "AtsState";
    private static final long serialVersionUID = -5970037681245971472L;

    public AtsState(int tickMillis) {
        this.tickMillis = tickMillis;
    }

    public int getTickMillis() {
        return tickMillis;
    }

}
