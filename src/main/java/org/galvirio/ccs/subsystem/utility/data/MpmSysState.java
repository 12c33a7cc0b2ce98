/*
 * A mutable, serializable holder whose constructor fills each fixed-size array with its starting
 * value; callers then write each element by id through the setters and read it back through the
 * getters. Each array is sized from the count constant of its constants class, so an id must lie
 * between 0 and that count minus one, or the access throws ArrayIndexOutOfBoundsException. The
 * setters store whatever they are given, null included, and toString renders every array.
 */
package org.galvirio.ccs.subsystem.utility.data;

import java.io.Serializable;
import java.util.Arrays;

import org.galvirio.ccs.subsystem.utility.constants.ConditionState;
import org.galvirio.ccs.subsystem.utility.constants.LatchState;
import org.galvirio.ccs.subsystem.utility.constants.MpmConditions;
import org.galvirio.ccs.subsystem.utility.constants.MpmLatches;
import org.galvirio.ccs.subsystem.utility.constants.MpmLimits;
import org.galvirio.ccs.subsystem.utility.constants.MpmPlcs;
import org.galvirio.ccs.subsystem.utility.constants.MpmSwitches;
import org.galvirio.ccs.subsystem.utility.constants.PLCState;
import org.galvirio.ccs.subsystem.utility.constants.SwitchState;

/**
 * The state of the MPM protection system, published as "MPMState": its PLCs, block switches,
 * latches, running conditions and temperature limits, indexed by their ids. At first the PLCs,
 * switches and latches are offline, the conditions off and the limits unknown
 * (Integer.MAX_VALUE).
 */
public class MpmSysState implements Serializable {

    /**
     * Java serialization compares this value on both sides, so sender and receiver need compatible
     * versions of the class.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Not set by the constructor, so it reads 0 until setTickMillis is called.
     */
    private int tickMillis;
    /**
     * The array references are final and their lengths fixed; only the elements change.
     */
    private final PLCState[] plcState = new PLCState[MpmPlcs.NUM_PLCS];
    private final SwitchState[] switchState = new SwitchState[MpmSwitches.NUM_SWITCHES];
    private final LatchState[] latchState = new LatchState[MpmLatches.NUM_LATCHES];
    private final ConditionState[] conditionState = new ConditionState[MpmConditions.NUM_CONDITIONS];
    private final double[] limits = new double[MpmLimits.NUM_LIMITS];

    public MpmSysState() {
        Arrays.fill(plcState, PLCState.OFFLINE);
        Arrays.fill(switchState, SwitchState.OFFLINE);
        Arrays.fill(latchState, LatchState.OFFLINE);
        Arrays.fill(conditionState, ConditionState.OFF);
        // The int widens to double, so each limit reads 2.147483647E9 until set.
        Arrays.fill(limits, Integer.MAX_VALUE);
    }

    public int getTickMillis() {
        return tickMillis;
    }

    public void setTickMillis(int tickMillis) {
        this.tickMillis = tickMillis;
    }

    public PLCState getPlcState(int plc) {
        return plcState[plc];
    }

    public void setPlcState(int plc, PLCState state) {
        plcState[plc] = state;
    }

    public SwitchState getSwitchState(int sw) {
        return switchState[sw];
    }

    public void setSwitchState(int sw, SwitchState state) {
        switchState[sw] = state;
    }

    public LatchState getLatch(int latch) {
        return latchState[latch];
    }

    public void setLatch(int latch, LatchState state) {
        latchState[latch] = state;
    }

    public ConditionState getCondition(int cond) {
        return conditionState[cond];
    }

    public void setCondition(int cond, ConditionState state) {
        conditionState[cond] = state;
    }

    /**
     * No bounds check beyond the array's own; an id equal to MpmLimits.NUM_LIMITS throws.
     */
    public double getLimit(int limit) {
        return limits[limit];
    }

    public void setLimit(int limit, double value) {
        limits[limit] = value;
    }

    @Override
    public String toString() {
        // Each array prints in Arrays.toString form, for example "plcs=[OFFLINE, OFFLINE]" for two
        // PLCs still at their starting value.
        return "MpmSysState{tickMillis=" + tickMillis + ", plcs=" + Arrays.toString(plcState)
                + ", switches=" + Arrays.toString(switchState) + ", latches=" + Arrays.toString(latchState)
                + ", conditions=" + Arrays.toString(conditionState) + ", limits=" + Arrays.toString(limits) + "}";
    }
}
