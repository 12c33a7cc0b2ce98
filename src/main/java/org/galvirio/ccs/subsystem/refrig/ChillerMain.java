/*
 * Runs the chiller worker agent. Its commands set the chiller's temperature, flow, tank pressure,
 * lights and PLC latches through the chiller device. A control-state snapshot is built on demand
 * and published on the status bus under STATE_KEY, both from the task scheduled in build and at
 * once on each change from the bulk power source, if one was found and registered in init. The set
 * points and ramp given by commands are kept in volatile fields so the publishing thread sees the
 * latest values.
 */
package org.galvirio.ccs.subsystem.refrig;

import java.util.logging.Logger;

import org.galvirio.ccs.Subsystem;
import org.galvirio.ccs.bus.data.AgentInfo;
import org.galvirio.ccs.bus.data.KeyValueData;
import org.galvirio.ccs.command.annotations.Argument;
import org.galvirio.ccs.command.annotations.Command;
import org.galvirio.ccs.commons.annotations.LookupField;
import org.galvirio.ccs.drivers.chiller.Chiller;
import org.galvirio.ccs.drivers.commons.DriverException;
import org.galvirio.ccs.framework.HasLifecycle;
import org.galvirio.ccs.subsystem.common.MonitorTaskControl;
import org.galvirio.ccs.subsystem.common.states.BulkPowerState;
import org.galvirio.ccs.subsystem.common.states.BulkPowerStateSource;
import org.galvirio.ccs.subsystem.common.states.StateChangeListener;
import org.galvirio.ccs.subsystem.refrig.constants.BpfResponseState;
import org.galvirio.ccs.subsystem.refrig.constants.ChillerState;
import org.galvirio.ccs.subsystem.refrig.data.ChillerControlState;
import org.galvirio.ccs.utilities.taitime.CCSTimeStamp;

/**
 * The chiller agent: it controls the chiller ({@link InTESTChillerDevice}) and publishes its
 * state as "ChillerControlState" at the monitor's publication period. When its tree holds a
 * {@link BulkPowerStateSource}, the state carries the bulk power state it last delivered.
 */
public class ChillerMain extends Subsystem implements HasLifecycle, StateChangeListener<BulkPowerState> {

    public static final String STATE_KEY = "ChillerControlState";
    private static final String STATE_TASK = "chiller-state";
    private static final String TEMPERATURE_MODE = "RTD1";
    private static final int EMO_ERROR = 0x01;
    private static final Logger LOG = Logger.getLogger(ChillerMain.class.getName());

    @LookupField(strategy = LookupField.Strategy.TREE)
    private InTESTChillerDevice chiller;
    @LookupField(strategy = LookupField.Strategy.TREE)
    private BulkPowerStateSource bpfSource;

    private MonitorTaskControl monitorControl;
    /**
     * Null until the first change is delivered, and it stays null when no source is in the tree;
     * getControlState then leaves the bulk power fields unset.
     */
    private volatile BulkPowerState bulkPowerState;
    /**
     * Null until the matching command runs; these record what was asked, not what the chiller
     * reports.
     */
    private volatile Double userSetPoint, userFlowSetPoint;
    /**
     * Ramp of the last temperature command: 0 until then, the given ramp for
     * setTemperatureWithRamp, or the chiller's default ramp read back for setTemperature.
     */
    private volatile double lastRamp;

    /**
     * Registers as the worker agent named chiller and records this class's name as the chillerType
     * agent property.
     */
    public ChillerMain() {
        super("chiller", AgentInfo.AgentType.WORKER);
        setAgentProperty("chillerType", ChillerMain.class.getCanonicalName());
    }

    @Override
    public void build() {
        // The monitor control node must exist before the task is scheduled, since publishState and
        // getControlState both use it for the publish period.
        monitorControl = MonitorTaskControl.createNode(this, "MonitorControl");
        monitorControl.scheduleStateTask(STATE_TASK, this::publishState);
    }

    @Override
    public void init() {
        if (bpfSource != null) {
            bpfSource.addListener(this);
        }
    }

    @Override
    public void stateChanged(CCSTimeStamp time, BulkPowerState oldState, BulkPowerState newState) {
        bulkPowerState = newState;
        // Publishes at once, so a bulk power change does not wait for the next scheduled
        // publication.
        publishState();
    }

    private void publishState() {
        monitorControl.followPublishPeriod();
        publishSubsystemDataOnStatusBus(new KeyValueData(STATE_KEY, getControlState()));
    }

    @Command(type = Command.CommandType.QUERY, description = "Get the chiller control state")
    public ChillerControlState getControlState() {
        ChillerControlState cs = new ChillerControlState();
        cs.setFastPeriod(monitorControl.getPublishPeriod());
        cs.setUserSetPoint(userSetPoint);
        cs.setUserFlowSetPoint(userFlowSetPoint);
        cs.setLastRamp(lastRamp);
        cs.setTemperatureMode(TEMPERATURE_MODE);
        cs.setLightState(chiller.getLightState());
        // Read once into a local so the null check and both setters use the same value even if
        // stateChanged replaces it meanwhile; BPFUNKNOWN maps to INTENT_UNKNOWN, every other state
        // to ACTIVE.
        BulkPowerState bpf = bulkPowerState;
        if (bpf != null) {
            cs.setBulkPowerState(bpf);
            cs.setBpfResponseState(bpf == BulkPowerState.BPFUNKNOWN ? BpfResponseState.INTENT_UNKNOWN : BpfResponseState.ACTIVE);
        }
        // The OFFLINE and NaN defaults are set first so they stand when the chiller is offline or
        // the first read throws; a throw later in the block keeps the values already set, and the
        // state stays OFFLINE because it is set last.
        cs.setChillerState(ChillerState.OFFLINE);
        cs.setSetPoint(Double.NaN);
        cs.setFlowSet(Double.NaN);
        cs.setTankSet(Double.NaN);
        cs.setDefaultRamp(Double.NaN);
        if (chiller.isOnline()) {
            try {
                int status = chiller.getStatus();
                Chiller.ErrorWords errors = chiller.getErrorWords();
                cs.setSetPoint(chiller.getSetPoint());
                cs.setFlowSet(chiller.getFlowSet());
                cs.setTankSet(chiller.getTankSet());
                cs.setDefaultRamp(chiller.getDefaultRamp());
                cs.setPlcState(chiller.getPlcState());
                // Bit 0 of the first error word feeds the EMO flag, and its other bits or any bit
                // of the second word feed the other-error flag; for example error1 = 0x05 sets
                // both, while error1 = 0x01 with error2 = 0 sets only EMO.
                cs.setChillerErrorEMO((errors.getError1() & EMO_ERROR) != 0);
                cs.setChillerErrorOther((errors.getError1() & ~EMO_ERROR) != 0 || errors.getError2() != 0);
                cs.setChillerWarning(errors.getWarning1() != 0 || errors.getWarning2() != 0);
                cs.setChillerState((status & Chiller.StatusRegister.T_CONTROL.getMask()) != 0
                        ? ChillerState.CONTROLLING : ChillerState.SETPOINT);
            } catch (DriverException e) {
                // Logged, not rethrown, so a query or publication still returns the partial state.
                LOG.severe("Error reading the chiller state: " + e);
            }
        }
        return cs;
    }

    @Command(type = Command.CommandType.ACTION, description = "Set the flow rate")
    public void setFlow(@Argument(description = "Flow rate (gal/min)") double flow) throws DriverException {
        userFlowSetPoint = flow;
        chiller.setFlow(flow);
    }

    @Command(type = Command.CommandType.ACTION, description = "Set the tank pressure")
    public void setTankPressure(@Argument(description = "Tank pressure (psig)") double pressure) throws DriverException {
        chiller.setTankPressure(pressure);
    }

    @Command(type = Command.CommandType.ACTION, description = "Control the temperature to a set point, at the default ramp")
    public void setTemperature(@Argument(description = "Set point (C)") double temp) throws DriverException {
        userSetPoint = temp;
        chiller.setTemperature(temp);
        // The default ramp is read after the set point has been sent; if that read throws,
        // lastRamp keeps its previous value although the new set point is already in effect.
        lastRamp = chiller.getDefaultRamp();
    }

    @Command(type = Command.CommandType.ACTION, description = "Control the temperature to a set point, at a ramp rate")
    public void setTemperatureWithRamp(@Argument(description = "Set point (C)") double temp,
            @Argument(description = "Ramp rate (C/min)") double ramp) throws DriverException {
        userSetPoint = temp;
        chiller.setTemperatureWithRamp(temp, ramp);
        lastRamp = ramp;
    }

    @Command(type = Command.CommandType.ACTION, description = "Stop controlling the temperature")
    public void quitControllingTemperature() throws DriverException {
        chiller.quitControl();
    }

    @Command(type = Command.CommandType.ACTION, description = "Switch the cabinet lights")
    public void setLights(@Argument(description = "Whether on") boolean on) {
        chiller.setLights(on);
    }

    @Command(type = Command.CommandType.ACTION, description = "Clear the latched errors of the chiller's PLC")
    public void resetPlcLatches() throws DriverException {
        chiller.resetPlcLatches();
    }
}
