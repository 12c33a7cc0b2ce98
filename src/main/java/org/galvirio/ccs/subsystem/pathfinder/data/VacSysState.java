/*
 * Holds one PathFinder status snapshot as fixed-size, index-addressed arrays plus a few scalar
 * fields. A producer sets each value, and the control panel reads it back by the same indices.
 * Whether a latch, condition or switch exists is kept in separate has* flags set by add*, apart
 * from its value, so a reader can tell an absent item from one whose state is still null. Enum
 * slots start null except the PLC and fan states, which start OFFLINE; numeric slots start at 0.
 */
package org.galvirio.ccs.subsystem.pathfinder.data;

import java.io.Serializable;
import java.util.Arrays;

import org.galvirio.ccs.subsystem.pathfinder.constants.DeviceState;
import org.galvirio.ccs.subsystem.pathfinder.constants.SwitchEnable;
import org.galvirio.ccs.subsystem.pathfinder.constants.TrimHeaterOpState;
import org.galvirio.ccs.subsystem.pathfinder.constants.VacuumState;
import org.galvirio.ccs.subsystem.utility.constants.ConditionState;
import org.galvirio.ccs.subsystem.utility.constants.FanState;
import org.galvirio.ccs.subsystem.utility.constants.LatchState;
import org.galvirio.ccs.subsystem.utility.constants.PLCState;
import org.galvirio.ccs.subsystem.utility.constants.SwitchState;

/**
 * The state of the PathFinder: its PLC, latches (0 to 7) and conditions (0 to 15), switches (1
 * to 3), trim heaters (0, 1), fan (0), the cold cathodes of its gauges and its vacuum. Latches,
 * conditions and switches are present once added; a state not yet known is null.
 */
public class VacSysState implements Serializable {

    private static final long serialVersionUID = 1L;

    private int tickMillis;
    /**
     * Starts OFFLINE rather than null, so a snapshot with no PLC data still reads as offline.
     */
    private PLCState plcState = PLCState.OFFLINE;
    /**
     * Null until set, which toString prints as "vacuumState=null".
     */
    private VacuumState vacuumState;
    private final LatchState[] latch = new LatchState[8];
    private final ConditionState[] condition = new ConditionState[16];
    /**
     * Presence flags match the sizes of the value arrays: 8 latches, 16 conditions and 5 switch
     * slots. An index outside those sizes throws ArrayIndexOutOfBoundsException.
     */
    private final boolean[] hasLatch = new boolean[8], hasCondition = new boolean[16], hasSwitch = new boolean[5];
    /**
     * The switch state, enable and device state arrays all use the switch number as index, so
     * switch 2's turbo state is deviceState[2]. Five slots allow indices 0 to 4.
     */
    private final SwitchState[] switchState = new SwitchState[5];
    private final SwitchEnable[] switchEnable = new SwitchEnable[5];
    private final DeviceState[] deviceState = new DeviceState[5];
    private final TrimHeaterOpState[] heaterState = new TrimHeaterOpState[2];
    /**
     * Power and temperature of heaters 0 and 1 read 0.0 until they are set; nothing here marks
     * them unknown.
     */
    private final double[] heaterPower = new double[2], heaterTemp = new double[2];
    /**
     * Only fan 0 exists. Its state starts OFFLINE, while its base state starts null until set.
     */
    private final FanState[] fanState = {FanState.OFFLINE}, fanBaseState = new FanState[1];
    private final double[] fanSpeed = new double[1], deltaTemp = new double[1];
    /**
     * Boxed Booleans keep a third state: null means the cold cathode state is unknown, as opposed
     * to false for off.
     */
    private Boolean pfCCstate, turboCCstate;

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

    public VacuumState getVacuumState() {
        return vacuumState;
    }

    public void setVacuumState(VacuumState vacuumState) {
        this.vacuumState = vacuumState;
    }

    /**
     * Only marks the latch as present; its value stays null until setLatch is called.
     */
    public void addLatch(int cond) {
        hasLatch[cond] = true;
    }

    public boolean hasLatch(int cond) {
        return hasLatch[cond];
    }

    public LatchState getLatch(int cond) {
        return latch[cond];
    }

    public void setLatch(int cond, LatchState state) {
        latch[cond] = state;
    }

    public void addCondition(int cond) {
        hasCondition[cond] = true;
    }

    public boolean hasCondition(int cond) {
        return hasCondition[cond];
    }

    public ConditionState getCondition(int cond) {
        return condition[cond];
    }

    public void setCondition(int cond, ConditionState state) {
        condition[cond] = state;
    }

    public void addSwitch(int sw) {
        hasSwitch[sw] = true;
    }

    public boolean hasSwitch(int sw) {
        return hasSwitch[sw];
    }

    public SwitchState getSwitchState(int sw) {
        return switchState[sw];
    }

    public void setSwitchState(int sw, SwitchState state) {
        switchState[sw] = state;
    }

    public SwitchEnable getSwitchEnable(int sw) {
        return switchEnable[sw];
    }

    public void setSwitchEnable(int sw, SwitchEnable enable) {
        switchEnable[sw] = enable;
    }

    /**
     * Indexed by switch number, like the switch arrays, not by a separate device number.
     */
    public DeviceState getDeviceState(int sw) {
        return deviceState[sw];
    }

    public void setDeviceState(int sw, DeviceState state) {
        deviceState[sw] = state;
    }

    public TrimHeaterOpState getHeaterState(int htr) {
        return heaterState[htr];
    }

    public void setHeaterState(int htr, TrimHeaterOpState state) {
        heaterState[htr] = state;
    }

    public double getHeaterPower(int htr) {
        return heaterPower[htr];
    }

    public void setHeaterPower(int htr, double power) {
        heaterPower[htr] = power;
    }

    public double getHeaterTemp(int htr) {
        return heaterTemp[htr];
    }

    public void setHeaterTemp(int htr, double temp) {
        heaterTemp[htr] = temp;
    }

    public FanState getFanState(int fan) {
        return fanState[fan];
    }

    public void setFanState(int fan, FanState state) {
        fanState[fan] = state;
    }

    /** The state asked for the fan, which it takes once it is online. */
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

    /** The temperature difference the fan's loop keeps. */
    public double getDeltaTemp(int fan) {
        return deltaTemp[fan];
    }

    public void setDeltaTemp(int fan, double temp) {
        deltaTemp[fan] = temp;
    }

    /** Whether the PathFinder gauge's cold cathode is powered; null when unknown. */
    public Boolean isPFCCon() {
        return pfCCstate;
    }

    public void setPFCCstate(Boolean on) {
        pfCCstate = on;
    }

    /** Whether the turbo gauge's cold cathode is powered; null when unknown. */
    public Boolean isTURBOCCon() {
        return turboCCstate;
    }

    public void setTURBOCCstate(Boolean on) {
        turboCCstate = on;
    }

    @Override
    public String toString() {
        // Prints a summary that leaves out conditions, device states, heater states and
        // temperatures, fan base state, delta temperature and cold cathodes; only fan 0 is shown.
        return "vacuumState=" + vacuumState + ", plc=" + plcState + ", switches=" + Arrays.toString(switchState)
                + ", enables=" + Arrays.toString(switchEnable) + ", latches=" + Arrays.toString(latch)
                + ", heaterPower=" + Arrays.toString(heaterPower) + ", fan=" + fanState[0] + " " + fanSpeed[0];
    }
}
