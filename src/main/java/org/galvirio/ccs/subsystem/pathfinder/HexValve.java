package org.galvirio.ccs.subsystem.pathfinder;

import org.galvirio.ccs.commons.annotations.LookupName;
import org.galvirio.ccs.framework.HasLifecycle;
import org.galvirio.ccs.subsystem.refrig.constants.ValvePosnState;
import org.galvirio.ccs.subsystem.refrig.constants.ValveSetState;

/**
 * A heat exchanger valve, worked by its MAQ20 device (ValveMaq20Device): its output line
 * ({@code line}) opens it while on, its input lines {@code openLine} and {@code shutLine} are
 * its open and shut limit switches. setOpen and setShut ask for a state, which the device sets;
 * the set and position states are those the device last read.
 */
public class HexValve implements HasLifecycle {

    @LookupName
    private String name;

    private int line, openLine, shutLine;

    private volatile ValveSetState request;
    private volatile ValveSetState setState = ValveSetState.OFFLINE;
    private volatile ValvePosnState posnState = ValvePosnState.OFFLINE;

    public String getName() {
        return name;
    }

    public void setOpen() {
        request = ValveSetState.OPEN;
    }

    public void setShut() {
        request = ValveSetState.SHUT;
    }

    public ValveSetState getSetState() {
        return setState;
    }

    public ValvePosnState getPosnState() {
        return posnState;
    }

    int getLine() {
        return line;
    }

    int getOpenLine() {
        return openLine;
    }

    int getShutLine() {
        return shutLine;
    }

    /** The state asked for, or null before any. */
    ValveSetState getRequest() {
        return request;
    }

    void setSetState(ValveSetState state) {
        setState = state;
    }

    void setPosnState(ValvePosnState state) {
        posnState = state;
    }
}
