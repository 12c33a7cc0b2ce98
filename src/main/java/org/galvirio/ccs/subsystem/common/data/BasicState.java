package org.galvirio.ccs.subsystem.common.data;

import java.io.Serializable;

/**
 * Basic state data, holding the tick period in milliseconds.
 */
public class BasicState implements Serializable {

    public static final String KEY = "BasicState";

    private final int tickMillis;

    /**
     * @return the tickMillis
     */
    public int getTickMillis() {
        return tickMillis;
    }

    /**
     * Any int is accepted; zero or negative periods are not rejected.
     */
    public BasicState(int tickMillis) {
        this.tickMillis = tickMillis;
    }
    /**
     * Changing this ID stops previously serialized instances from deserializing.
     */
    private static final long serialVersionUID = -58762426004996474L;

}
