/*
 * Keeps parallel arrays per device group, each pair of actual and base state sharing one length
 * set by the subclass constructor, plus per-index numeric readings. Subclasses only choose the
 * four counts; all reads and writes go through the index-based accessors here, which rely on the
 * array bounds for range checking. The VPC control is one value for the whole rig, not per index.
 */
package org.galvirio.ccs.subsystem.utility.data;

import java.io.Serializable;
import java.util.Arrays;

import org.galvirio.ccs.subsystem.utility.constants.FanState;
import org.galvirio.ccs.subsystem.utility.constants.HeaterState;
import org.galvirio.ccs.subsystem.utility.constants.SwitchState;
import org.galvirio.ccs.subsystem.utility.constants.ValveState;
import org.galvirio.ccs.subsystem.utility.constants.VpcControlState;

/**
 * The state of a utility test rig's switches, fans, heaters, valves and VPC control, indexed by
 * their ids. Each has its actual state and its base (requested) state; a state not yet known is
 * null. The valves are requested shut, and the VPC control is manual, until commanded.
 */
public abstract class RigState implements Serializable {

    /**
     * Java serialization compares this value, so the subclasses and their receivers must agree on
     * it.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Defaults to 0 until setTickMillis is called.
     */
    private int tickMillis;
    private final SwitchState[] switchState, switchBaseState;
    private final FanState[] fanState, fanBaseState;
    /**
     * One speed and one temperature difference per fan, both 0.0 until set.
     */
    private final double[] fanSpeed, deltaTemp;
    private final HeaterState[] heaterState, heaterBaseState;
    private final double[] heaterValue;
    private final ValveState[] valveState, valveBaseState;
    private final double[] valvePosition;
    /**
     * Starts at MANUAL; setVpcState accepts null and stores it.
     */
    private VpcControlState vpcState = VpcControlState.MANUAL;

    /**
     * A count of 0 gives empty arrays, as UTTestState does for heaters and UtilTrunkState for
     * switches, so any index into that group throws ArrayIndexOutOfBoundsException; a negative
     * count throws NegativeArraySizeException here.
     */
    protected RigState(int numSwitches, int numFans, int numHeaters, int numValves) {
        switchState = new SwitchState[numSwitches];
        switchBaseState = new SwitchState[numSwitches];
        fanState = new FanState[numFans];
        fanBaseState = new FanState[numFans];
        fanSpeed = new double[numFans];
        deltaTemp = new double[numFans];
        heaterState = new HeaterState[numHeaters];
        heaterBaseState = new HeaterState[numHeaters];
        heaterValue = new double[numHeaters];
        valveState = new ValveState[numValves];
        valveBaseState = new ValveState[numValves];
        valvePosition = new double[numValves];
        // Only the valve base states get a starting value; every other state array starts all null
        // and the numeric arrays all 0.0.
        Arrays.fill(valveBaseState, ValveState.SHUT);
    }

    public int getTickMillis() {
        return tickMillis;
    }

    public void setTickMillis(int tickMillis) {
        this.tickMillis = tickMillis;
    }

    /**
     * Returns null for a switch whose state has not yet been set.
     */
    public SwitchState getSwitchState(int sw) {
        return switchState[sw];
    }

    public void setSwitchState(int sw, SwitchState state) {
        switchState[sw] = state;
    }

    /**
     * The base state is stored separately from the actual state, and setting one never changes the
     * other.
     */
    public SwitchState getSwitchBaseState(int sw) {
        return switchBaseState[sw];
    }

    public void setSwitchBaseState(int sw, SwitchState state) {
        switchBaseState[sw] = state;
    }

    public FanState getFanState(int fan) {
        return fanState[fan];
    }

    public void setFanState(int fan, FanState state) {
        fanState[fan] = state;
    }

    public FanState getFanBaseState(int fan) {
        return fanBaseState[fan];
    }

    public void setFanBaseState(int fan, FanState state) {
        fanBaseState[fan] = state;
    }

    public double getFanSpeed(int fan) {
        return fanSpeed[fan];
    }

    public void setFanSpeed(int fan, double speed) {
        fanSpeed[fan] = speed;
    }

    public double getDeltaTemp(int fan) {
        return deltaTemp[fan];
    }

    public void setDeltaTemp(int fan, double temp) {
        deltaTemp[fan] = temp;
    }

    public HeaterState getHeaterState(int htr) {
        return heaterState[htr];
    }

    public void setHeaterState(int htr, HeaterState state) {
        heaterState[htr] = state;
    }

    public HeaterState getHeaterBaseState(int htr) {
        return heaterBaseState[htr];
    }

    public void setHeaterBaseState(int htr, HeaterState state) {
        heaterBaseState[htr] = state;
    }

    public double getHeaterValue(int htr) {
        return heaterValue[htr];
    }

    public void setHeaterValue(int htr, double value) {
        heaterValue[htr] = value;
    }

    public ValveState getValveState(int valve) {
        return valveState[valve];
    }

    public void setValveState(int valve, ValveState state) {
        valveState[valve] = state;
    }

    public ValveState getValveBaseState(int valve) {
        return valveBaseState[valve];
    }

    public void setValveBaseState(int valve, ValveState state) {
        valveBaseState[valve] = state;
    }

    public double getValvePosition(int valve) {
        return valvePosition[valve];
    }

    public void setValvePosition(int valve, double position) {
        valvePosition[valve] = position;
    }

    public VpcControlState getVpcState() {
        return vpcState;
    }

    public void setVpcState(VpcControlState state) {
        vpcState = state;
    }

    @Override
    public String toString() {
        // getClass().getSimpleName() names the concrete subclass, so a purge test rig prints
        // "PurgeTestState{tickMillis=..." with every array in Arrays.toString form.
        return getClass().getSimpleName() + "{tickMillis=" + tickMillis
                + ", switches=" + Arrays.toString(switchState) + ", switchBase=" + Arrays.toString(switchBaseState)
                + ", fans=" + Arrays.toString(fanState) + ", fanBase=" + Arrays.toString(fanBaseState)
                + ", fanSpeeds=" + Arrays.toString(fanSpeed) + ", deltaTemps=" + Arrays.toString(deltaTemp)
                + ", heaters=" + Arrays.toString(heaterState) + ", heaterBase=" + Arrays.toString(heaterBaseState)
                + ", heaterValues=" + Arrays.toString(heaterValue)
                + ", valves=" + Arrays.toString(valveState) + ", valveBase=" + Arrays.toString(valveBaseState)
                + ", valvePositions=" + Arrays.toString(valvePosition) + ", vpc=" + vpcState + "}";
    }
}
