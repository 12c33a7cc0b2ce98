/*
 * Carries one snapshot of the vacuum system as a Serializable bean: callers fill it field by field
 * through the setters and read it back through the getters, and the control plugin casts the
 * status payload keyed VacSysState to this type. Per-switch arrays are indexed by the ids of
 * Switches, latches by 0 to 7 and conditions by 0 to 9. The constructor gives every array except
 * the device states a defined default. The other fields start as offline, unknown, NaN, zero,
 * empty or false until set.
 */
package org.galvirio.ccs.subsystem.vacuum.data;

import java.io.Serializable;
import java.util.Arrays;

import org.galvirio.ccs.subsystem.vacuum.constants.ConditionState;
import org.galvirio.ccs.subsystem.vacuum.constants.CryoVacuumState;
import org.galvirio.ccs.subsystem.vacuum.constants.DeviceState;
import org.galvirio.ccs.subsystem.vacuum.constants.HxVacuumState;
import org.galvirio.ccs.subsystem.vacuum.constants.LatchState;
import org.galvirio.ccs.subsystem.vacuum.constants.PLCState;
import org.galvirio.ccs.subsystem.vacuum.constants.SwitchEnable;
import org.galvirio.ccs.subsystem.vacuum.constants.SwitchState;
import org.galvirio.ccs.subsystem.vacuum.constants.Switches;

/**
 * The state of the vacuum system: the PLC, the vacuum of the cryostat and of the heat exchanger,
 * each switch (by its id) with its device's state, the PLC latches (8) and running conditions
 * (10), the pressures, and the pump cart. Pressures not known are NaN.
 */
public class VacSysState implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Sizes of the latch and condition arrays; an index at or past these throws
     * ArrayIndexOutOfBoundsException in the getters and setters.
     */
    public static final int NUM_LATCHES = 8;
    public static final int NUM_CONDITIONS = 10;

    /**
     * 0 until setTickMillis is called; nothing in this class reads it besides its getter, and
     * toString leaves it out.
     */
    private int tickMillis;
    private PLCState plcState = PLCState.OFFLINE;
    private CryoVacuumState cryoVacuumState = CryoVacuumState.UNKNOWN;
    private HxVacuumState hxVacuumState = HxVacuumState.UNKNOWN;
    /**
     * The three per-switch arrays have Switches.NUM_SWITCHES slots, one per switch id, including
     * the ids Switches leaves unnamed.
     */
    private final SwitchState[] switchState = new SwitchState[Switches.NUM_SWITCHES];
    /**
     * Not filled by the constructor, so every slot stays null until setDeviceState, which is what
     * getDeviceState reports for a switch with no device.
     */
    private final DeviceState[] deviceState = new DeviceState[Switches.NUM_SWITCHES];
    private final SwitchEnable[] switchEnable = new SwitchEnable[Switches.NUM_SWITCHES];
    private final LatchState[] latch = new LatchState[NUM_LATCHES];
    private final ConditionState[] condition = new ConditionState[NUM_CONDITIONS];
    /**
     * NaN marks a pressure not yet read; every comparison with NaN is false, so callers need
     * Double.isNaN to test for it.
     */
    private double cryoPress = Double.NaN, cryoTurboPress = Double.NaN, cryoFlinePress = Double.NaN;
    private double hxPress = Double.NaN, hxTurboPress = Double.NaN, hxFlinePress = Double.NaN;
    private double pcPress = Double.NaN, pcTargetPressure = Double.NaN;
    /**
     * These four start at 0.0, not NaN; for the two statuses 0 reads as idle in toString.
     */
    private double ventingStatus, cyclingStatus, maxVentPressure, minPumpPressure;
    /**
     * Empty strings, so these getters return non-null until a setter stores null.
     */
    private String cryoForelineValveStatus = "", hxForelineValveStatus = "", pcTargetPressureSrc = "";
    /**
     * The boolean switch flags start false and are kept apart from the switchState array; setting
     * one does not touch the other.
     */
    private boolean pumpCartPumpingSwitchState, pumpCartVentingSwitchState;
    private boolean cryoTurboPumpSwitchState, cryoTurboVentingSwitchState;
    private boolean hxTurboPumpSwitchState, hxTurboVentingSwitchState;

    /**
     * Fills the arrays so that a fresh snapshot reads as switches offline and disabled, latches
     * offline and conditions off, rather than null.
     */
    public VacSysState() {
        Arrays.fill(switchState, SwitchState.OFFLINE);
        Arrays.fill(switchEnable, SwitchEnable.OFF);
        Arrays.fill(latch, LatchState.OFFLINE);
        Arrays.fill(condition, ConditionState.OFF);
    }

    public int getTickMillis() {
        return tickMillis;
    }

    public void setTickMillis(int tickMillis) {
        this.tickMillis = tickMillis;
    }

    public PLCState getPlcState() {
        return plcState;
    }

    public void setPlcState(PLCState plcState) {
        this.plcState = plcState;
    }

    public CryoVacuumState getCryoVacuumState() {
        return cryoVacuumState;
    }

    public void setCryoVacuumState(CryoVacuumState state) {
        cryoVacuumState = state;
    }

    public HxVacuumState getHxVacuumState() {
        return hxVacuumState;
    }

    public void setHxVacuumState(HxVacuumState state) {
        hxVacuumState = state;
    }

    public SwitchState getSwitchState(int sw) {
        return switchState[sw];
    }

    public void setSwitchState(int sw, SwitchState state) {
        // Stores the reference as given, with no check; null is accepted and later printed as null
        // by toString.
        switchState[sw] = state;
    }

    /** The state of the device behind a switch, or null when it has none. */
    public DeviceState getDeviceState(int sw) {
        return deviceState[sw];
    }

    public void setDeviceState(int sw, DeviceState state) {
        deviceState[sw] = state;
    }

    public SwitchEnable getSwitchEnable(int sw) {
        return switchEnable[sw];
    }

    public void setSwitchEnable(int sw, SwitchEnable enable) {
        switchEnable[sw] = enable;
    }

    public LatchState getLatch(int cond) {
        return latch[cond];
    }

    public void setLatch(int cond, LatchState state) {
        // cond is the latch index here, 0 to 7, a smaller range than the condition index of
        // setCondition.
        latch[cond] = state;
    }

    public ConditionState getCondition(int cond) {
        return condition[cond];
    }

    public void setCondition(int cond, ConditionState state) {
        condition[cond] = state;
    }

    public double getCryoPress() {
        return cryoPress;
    }

    public void setCryoPress(double value) {
        cryoPress = value;
    }

    public double getCryoTurboPress() {
        return cryoTurboPress;
    }

    public void setCryoTurboPress(double value) {
        cryoTurboPress = value;
    }

    public double getCryoFlinePress() {
        return cryoFlinePress;
    }

    public void setCryoFlinePress(double value) {
        cryoFlinePress = value;
    }

    public double getHXPress() {
        return hxPress;
    }

    public void setHXPress(double value) {
        hxPress = value;
    }

    public double getHXTurboPress() {
        return hxTurboPress;
    }

    public void setHXTurboPress(double value) {
        hxTurboPress = value;
    }

    public double getHXFlinePress() {
        return hxFlinePress;
    }

    public void setHXFlinePress(double value) {
        hxFlinePress = value;
    }

    /**
     * pcPress and pcTargetPressure start as NaN, and pcTargetPressureSrc starts empty and is set
     * apart from them.
     */
    public double getPCPress() {
        return pcPress;
    }

    public void setPCPress(double value) {
        pcPress = value;
    }

    public double getPCTargetPressure() {
        return pcTargetPressure;
    }

    public void setPCTargetPressure(double value) {
        pcTargetPressure = value;
    }

    public String getPCTargetPressureSrc() {
        return pcTargetPressureSrc;
    }

    public void setPCTargetPressureSrc(String source) {
        pcTargetPressureSrc = source;
    }

    /** Non-zero while the pump cart vents. */
    public double getVentingStatus() {
        return ventingStatus;
    }

    public void setVentingStatus(double value) {
        ventingStatus = value;
    }

    /** Non-zero while the pump cart pumps. */
    public double getCyclingStatus() {
        return cyclingStatus;
    }

    public void setCyclingStatus(double value) {
        cyclingStatus = value;
    }

    public double getMaxVentPressure() {
        return maxVentPressure;
    }

    public void setMaxVentPressure(double value) {
        maxVentPressure = value;
    }

    public double getMinPumpPressure() {
        return minPumpPressure;
    }

    public void setMinPumpPressure(double value) {
        minPumpPressure = value;
    }

    public String getCryoForelineValveStatus() {
        return cryoForelineValveStatus;
    }

    public void setCryoForelineValveStatus(String status) {
        cryoForelineValveStatus = status;
    }

    public String getHXForelineValveStatus() {
        return hxForelineValveStatus;
    }

    public void setHXForelineValveStatus(String status) {
        hxForelineValveStatus = status;
    }

    public boolean getPumpCartPumpingSwitchState() {
        return pumpCartPumpingSwitchState;
    }

    public void setPumpCartPumpingSwitchState(boolean on) {
        pumpCartPumpingSwitchState = on;
    }

    public boolean getPumpCartVentingSwitchState() {
        return pumpCartVentingSwitchState;
    }

    public void setPumpCartVentingSwitchState(boolean on) {
        pumpCartVentingSwitchState = on;
    }

    public boolean getCryoTurboPumpSwitchState() {
        return cryoTurboPumpSwitchState;
    }

    public void setCryoTurboPumpSwitchState(boolean on) {
        cryoTurboPumpSwitchState = on;
    }

    public boolean getCryoTurboVentingSwitchState() {
        return cryoTurboVentingSwitchState;
    }

    public void setCryoTurboVentingSwitchState(boolean on) {
        cryoTurboVentingSwitchState = on;
    }

    public boolean getHXTurboPumpSwitchState() {
        return hxTurboPumpSwitchState;
    }

    public void setHXTurboPumpSwitchState(boolean on) {
        hxTurboPumpSwitchState = on;
    }

    public boolean getHXTurboVentingSwitchState() {
        return hxTurboVentingSwitchState;
    }

    public void setHXTurboVentingSwitchState(boolean on) {
        hxTurboVentingSwitchState = on;
    }

    @Override
    public String toString() {
        // Prints only some fields: the switch enables, turbo and foreline pressures, strings and
        // boolean flags are left out. The pump cart reads vent when ventingStatus is non-zero,
        // whatever cyclingStatus is, else pump when cyclingStatus is non-zero, else off; for
        // example 0 and 1 give pump, 1 and 1 give vent, and a NaN counts as non-zero.
        return "plc=" + plcState + ", cryo=" + cryoVacuumState + ", hx=" + hxVacuumState
                + ", switches=" + Arrays.toString(switchState) + ", devices=" + Arrays.toString(deviceState)
                + ", latches=" + Arrays.toString(latch) + ", conditions=" + Arrays.toString(condition)
                + ", cryoPress=" + cryoPress + ", hxPress=" + hxPress + ", pcPress=" + pcPress
                + ", pumpCart=" + (ventingStatus != 0 ? "vent" : cyclingStatus != 0 ? "pump" : "off");
    }
}
