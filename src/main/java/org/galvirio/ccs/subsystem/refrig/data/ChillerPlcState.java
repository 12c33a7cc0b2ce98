/*
 * Holds a snapshot of the chiller PLC as plain serializable fields: the program state, plus arrays
 * of condition, latch and switch states. The setters store the arrays as given, and the getters
 * return them the same way, with no copy and no length check.
 */
package org.galvirio.ccs.subsystem.refrig.data;

import java.io.Serializable;

import org.galvirio.ccs.subsystem.refrig.constants.ChillerPLCState;
import org.galvirio.ccs.subsystem.refrig.constants.ConditionState;
import org.galvirio.ccs.subsystem.refrig.constants.LatchState;
import org.galvirio.ccs.subsystem.refrig.constants.SwitchState;

/**
 * The state of the chiller's PLC: its program, its running conditions, its latched errors and
 * its switches.
 */
public class ChillerPlcState implements Serializable {

    private static final long serialVersionUID = -8025759035234214279L;
    /**
     * These are the expected array lengths. The control panel sizes its initial lines by them, but
     * nothing here enforces them on the setters.
     */
    public static final int NUM_CONDITIONS = 12, NUM_LATCHES = 7, NUM_SWITCHES = 1;

    /**
     * Each array is null until its setter is called.
     */
    private ConditionState[] conditionState;
    private LatchState[] latchState;
    private ChillerPLCState plcState;
    private SwitchState[] switchState;

    public ConditionState[] getConditionState() {
        return conditionState;
    }

    public void setConditionState(ConditionState[] state) {
        conditionState = state;
    }

    public LatchState[] getLatchState() {
        return latchState;
    }

    public void setLatchState(LatchState[] state) {
        latchState = state;
    }

    public ChillerPLCState getPlcState() {
        return plcState;
    }

    public void setPlcState(ChillerPLCState state) {
        plcState = state;
    }

    public SwitchState[] getSwitchState() {
        return switchState;
    }

    public void setSwitchState(SwitchState[] state) {
        switchState = state;
    }
}
