package org.galvirio.ccs.subsystem.refrig.data;

import java.io.Serializable;

/**
 * The state of the chiller PLC test agent, published as "ChillerPlcTestState": its update
 * period and the state of the PLC under test.
 */
public class ChillerPlcTestState implements Serializable {

    private static final long serialVersionUID = 2276195380112447705L;

    private final int tickMillis;
    private final ChillerPlcState plcState;

    public ChillerPlcTestState(int tickMillis, ChillerPlcState plcState) {
        this.tickMillis = tickMillis;
        this.plcState = plcState;
    }

    public int getTickMillis() {
        return tickMillis;
    }

    public ChillerPlcState getPlcState() {
        return plcState;
    }
}
