/*
 * Holds a serializable snapshot of the chiller's control state: error and warning flags,
 * temperature, flow and tank set points, ramp rates, the fast period, light and PLC states, the
 * temperature mode, and the bulk power failure indications. It is a plain bean whose setters store
 * and whose getters return each field without checks or conversion. Boxed Double, enum, array and
 * String fields can be null, while the primitive fields read false or zero when never set, so a
 * reader has to null-check the former.
 */
package org.galvirio.ccs.subsystem.refrig.data;

import java.io.Serializable;

import org.galvirio.ccs.subsystem.common.states.BulkPowerState;
import org.galvirio.ccs.subsystem.refrig.constants.BpfLatchState;
import org.galvirio.ccs.subsystem.refrig.constants.BpfResponseState;
import org.galvirio.ccs.subsystem.refrig.constants.ChillerState;
import org.galvirio.ccs.subsystem.refrig.constants.SwitchState;

/**
 * The state of the chiller agent, published as "ChillerControlState". The set points and limits
 * asked for by the user or imposed by the bulk power state, and the bulk-power-failure (BPF)
 * indications, are null when there are none, as they are in a state from an agent that
 * predates them.
 */
public class ChillerControlState implements Serializable {

    /**
     * Java serialization compares this value when reading a stream, so changing it makes
     * previously serialized states fail to deserialize.
     */
    private static final long serialVersionUID = 6649854689132126155L;

    private boolean chillerErrorEMO;
    private boolean chillerErrorOther;
    private boolean chillerWarning;
    private double defaultRamp;
    private int fastPeriod;
    private double flowSet;
    private double lastRamp;
    private double setPoint;
    private double tankSet;
    private ChillerState chillerState;
    /**
     * getLightState and setLightState pass the array reference itself without copying it, so later
     * changes to the array are seen through this object.
     */
    private SwitchState[] lightState;
    private ChillerPlcState plcState;
    private String temperatureMode;
    /**
     * These are boxed so that null can mean no value, unlike setPoint and flowSet, which read 0
     * when never set.
     */
    private Double userSetPoint;
    private Double userFlowSetPoint;
    private Double minSetPointNow;
    private Double maxFlowRateNow;
    private BulkPowerState bulkPowerState;
    private BpfLatchState bpfLatchState;
    private BpfResponseState bpfResponseState;
    private String bpfResponseCause;

    public boolean getChillerErrorEMO() {
        return chillerErrorEMO;
    }

    public void setChillerErrorEMO(boolean error) {
        chillerErrorEMO = error;
    }

    public boolean getChillerErrorOther() {
        return chillerErrorOther;
    }

    public void setChillerErrorOther(boolean error) {
        chillerErrorOther = error;
    }

    public boolean getChillerWarning() {
        return chillerWarning;
    }

    public void setChillerWarning(boolean warning) {
        chillerWarning = warning;
    }

    public double getDefaultRamp() {
        return defaultRamp;
    }

    public void setDefaultRamp(double ramp) {
        defaultRamp = ramp;
    }

    public int getFastPeriod() {
        return fastPeriod;
    }

    public void setFastPeriod(int period) {
        fastPeriod = period;
    }

    public double getFlowSet() {
        return flowSet;
    }

    public void setFlowSet(double flow) {
        flowSet = flow;
    }

    public double getLastRamp() {
        return lastRamp;
    }

    public void setLastRamp(double ramp) {
        lastRamp = ramp;
    }

    public double getSetPoint() {
        return setPoint;
    }

    public void setSetPoint(double temp) {
        setPoint = temp;
    }

    public double getTankSet() {
        return tankSet;
    }

    public void setTankSet(double pressure) {
        tankSet = pressure;
    }

    public ChillerState getChillerState() {
        return chillerState;
    }

    public void setChillerState(ChillerState state) {
        chillerState = state;
    }

    public SwitchState[] getLightState() {
        return lightState;
    }

    public void setLightState(SwitchState[] state) {
        lightState = state;
    }

    public ChillerPlcState getPlcState() {
        return plcState;
    }

    public void setPlcState(ChillerPlcState state) {
        plcState = state;
    }

    public String getTemperatureMode() {
        return temperatureMode;
    }

    public void setTemperatureMode(String mode) {
        temperatureMode = mode;
    }

    /**
     * Returns null when no user set point was stored, and unboxing that into a double throws
     * NullPointerException.
     */
    public Double getUserSetPoint() {
        return userSetPoint;
    }

    public void setUserSetPoint(Double temp) {
        userSetPoint = temp;
    }

    public Double getUserFlowSetPoint() {
        return userFlowSetPoint;
    }

    public void setUserFlowSetPoint(Double flow) {
        userFlowSetPoint = flow;
    }

    public Double getMinSetPointNow() {
        return minSetPointNow;
    }

    public void setMinSetPointNow(Double temp) {
        minSetPointNow = temp;
    }

    public Double getMaxFlowRateNow() {
        return maxFlowRateNow;
    }

    public void setMaxFlowRateNow(Double flow) {
        maxFlowRateNow = flow;
    }

    public BulkPowerState getBulkPowerState() {
        return bulkPowerState;
    }

    public void setBulkPowerState(BulkPowerState state) {
        bulkPowerState = state;
    }

    public BpfLatchState getBpfLatchState() {
        return bpfLatchState;
    }

    public void setBpfLatchState(BpfLatchState state) {
        bpfLatchState = state;
    }

    public BpfResponseState getBpfResponseState() {
        return bpfResponseState;
    }

    public void setBpfResponseState(BpfResponseState state) {
        bpfResponseState = state;
    }

    /**
     * Returns null when no cause was set.
     */
    public String getBpfResponseCause() {
        return bpfResponseCause;
    }

    public void setBpfResponseCause(String cause) {
        bpfResponseCause = cause;
    }

    @Override
    public String toString() {
        // Only part of the state is printed: the error flags, lights, PLC state, mode, flow
        // limits, BPF latch and cause are left out, and null fields print as "null".
        return "ChillerControlState{" + chillerState + ", setPoint=" + setPoint + ", userSetPoint=" + userSetPoint
                + ", flowSet=" + flowSet + ", tankSet=" + tankSet + ", defaultRamp=" + defaultRamp + ", lastRamp=" + lastRamp
                + ", bulkPowerState=" + bulkPowerState + ", bpfResponseState=" + bpfResponseState + "}";
    }
}
