package org.galvirio.ccs.subsystem.refrig;

import java.util.Arrays;

import org.galvirio.ccs.commons.annotations.ConfigurationParameter;
import org.galvirio.ccs.drivers.chiller.Chiller;
import org.galvirio.ccs.drivers.commons.DriverException;
import org.galvirio.ccs.monitor.Channel;
import org.galvirio.ccs.monitor.Device;
import org.galvirio.ccs.monitor.MonitorLogUtils;
import org.galvirio.ccs.subsystem.refrig.constants.ChillerPLCState;
import org.galvirio.ccs.subsystem.refrig.constants.ConditionState;
import org.galvirio.ccs.subsystem.refrig.constants.LatchState;
import org.galvirio.ccs.subsystem.refrig.constants.SwitchState;
import org.galvirio.ccs.subsystem.refrig.data.ChillerPlcState;

/**
 * The inTEST chiller, reached over TCP at {@code host}:{@code port}. Its channels read the
 * temperature (hwChan 0), flow (1), input and output pressures (2, 3), tank pressure (4) and
 * tank level (5). It also sets the chiller's temperature, flow and tank pressure, reads its
 * status, and reads its PLC from the chiller's digital lines: the 16 input lines and the 8
 * output lines make one word, whose bits 0 to 11 are the PLC's running conditions, 12 to 18 its
 * latched errors, 19 its switch and 23 whether its program runs.
 */
public class InTESTChillerDevice extends Device {

    public static final int CHAN_TEMPERATURE = 0, CHAN_FLOW = 1, CHAN_PRESSURE_IN = 2, CHAN_PRESSURE_OUT = 3,
            CHAN_TANK_PRESSURE = 4, CHAN_TANK_LEVEL = 5, NUM_CHANS = 6;
    public static final int NUM_LIGHTS = 2;
    private static final Chiller.Query[] QUERIES = {Chiller.Query.TEMPERATURE, Chiller.Query.FLOW_RATE,
        Chiller.Query.PRESSURE_IN, Chiller.Query.PRESSURE_OUT, Chiller.Query.TANK_PRESSURE, Chiller.Query.TANK_PERCENT};

    @ConfigurationParameter(isFinal = true, description = "Network host of the chiller controller")
    protected volatile String host;
    @ConfigurationParameter(isFinal = true, description = "TCP port of the chiller controller")
    protected volatile int port = 9760;

    private final Chiller chiller = new Chiller();
    private final boolean[] lights = new boolean[NUM_LIGHTS];

    @Override
    protected void initDevice() {
        if (host == null) {
            MonitorLogUtils.reportConfigError(log, name, "host", "is missing");
        }
        fullName = "inTEST chiller (" + host + ":" + port + ")";
    }

    @Override
    protected void initialize() {
        try {
            chiller.open(host, port);
            setOnline(true);
            initSensors();
            log.info("Connected to " + fullName);
        } catch (DriverException e) {
            if (!inited) {
                log.error("Error connecting to " + fullName + ": " + e);
            }
        }
        inited = true;
    }

    @Override
    protected void close() {
        try {
            chiller.close();
        } catch (DriverException e) {
            // not open
        }
    }

    @Override
    protected int[] checkChannel(Channel ch) throws Exception {
        if (ch.getHwChan() < 0 || ch.getHwChan() >= NUM_CHANS) {
            MonitorLogUtils.reportError(log, ch.getPath(), "hwChan", ch.getHwChan());
        }
        return new int[]{0, 0};
    }

    @Override
    protected double readChannel(Channel ch) {
        if (!isOnline()) {
            return Double.NaN;
        }
        try {
            return chiller.getTemperature(QUERIES[ch.getHwChan()]);
        } catch (DriverException e) {
            log.error("Error reading " + ch.getPath() + ": " + e);
            setOnline(false);
            return Double.NaN;
        }
    }

    /** Starts controlling to a set point (C) at the default ramp rate. */
    public void setTemperature(double temp) throws DriverException {
        chiller.setTemperature(temp);
    }

    /** Starts controlling to a set point (C) at a ramp rate (C/min). */
    public void setTemperatureWithRamp(double temp, double ramp) throws DriverException {
        chiller.setTemperatureWithRamp(temp, ramp);
    }

    public void quitControl() throws DriverException {
        chiller.quitControl();
    }

    public void setFlow(double flow) throws DriverException {
        chiller.setFlow(flow);
    }

    public void setTankPressure(double pressure) throws DriverException {
        chiller.setParamCommand(Chiller.FParam.TANK_SETPOINT, pressure);
    }

    public double getSetPoint() throws DriverException {
        return chiller.getTemperature(Chiller.Query.SET_POINT);
    }

    public double getFlowSet() throws DriverException {
        return chiller.getFlow(Chiller.Query.FLOW_SETPT);
    }

    public double getTankSet() throws DriverException {
        return chiller.getPressure(Chiller.Query.TANK_P_SET);
    }

    public double getDefaultRamp() throws DriverException {
        return chiller.getParam(Chiller.FParam.DEFAULT_RAMP);
    }

    /** The status register (see {@link Chiller.StatusRegister}). */
    public int getStatus() throws DriverException {
        return chiller.getStatusReg();
    }

    public Chiller.ErrorWords getErrorWords() throws DriverException {
        return chiller.getErrorWords();
    }

    /** Switches the cabinet lights, which the chiller does not report. */
    public synchronized void setLights(boolean on) {
        Arrays.fill(lights, on);
    }

    /** The state of each light: offline while the chiller is. */
    public synchronized SwitchState[] getLightState() {
        SwitchState[] state = new SwitchState[NUM_LIGHTS];
        for (int j = 0; j < NUM_LIGHTS; j++) {
            state[j] = !isOnline() ? SwitchState.OFFLINE : lights[j] ? SwitchState.ON : SwitchState.OFF;
        }
        return state;
    }

    /** The state of the chiller's PLC, from its digital lines. */
    public ChillerPlcState getPlcState() throws DriverException {
        return plcState(chiller.getDigital(Chiller.Query.INPUTS_1) | chiller.getDigital(Chiller.Query.INPUTS_2) << 8
                | chiller.getDigital(Chiller.Query.OUTPUTS_1) << 16);
    }

    /** The state of the chiller's PLC from the word of its lines. */
    static ChillerPlcState plcState(int word) {
        ChillerPlcState plc = new ChillerPlcState();
        ConditionState[] conds = new ConditionState[ChillerPlcState.NUM_CONDITIONS];
        for (int j = 0; j < conds.length; j++) {
            conds[j] = (word & 1 << j) != 0 ? ConditionState.YES : ConditionState.NO;
        }
        LatchState[] latches = new LatchState[ChillerPlcState.NUM_LATCHES];
        for (int j = 0; j < latches.length; j++) {
            latches[j] = (word & 1 << (12 + j)) != 0 ? LatchState.ACTIVE : LatchState.CLEAR;
        }
        plc.setConditionState(conds);
        plc.setLatchState(latches);
        plc.setSwitchState(new SwitchState[]{(word & 1 << 19) != 0 ? SwitchState.ON : SwitchState.OFF});
        plc.setPlcState((word & 1 << 23) != 0 ? ChillerPLCState.RUNNING : ChillerPLCState.STOPPED);
        return plc;
    }

    /** Clears the PLC's latched errors. */
    public void resetPlcLatches() throws DriverException {
        chiller.clearErrors();
    }
}
