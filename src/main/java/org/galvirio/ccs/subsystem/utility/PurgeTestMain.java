/*
 * Runs a purge test worker subsystem that keeps one PurgeTestState covering power switches, fans,
 * heaters, valves and the VPC control mode, and offers commands to change them. Each action
 * command turns a name into an id and locks purgeState. It then records the requested base state
 * and drives the hardware only when the live state allows it. Action commands publish the state
 * afterwards, in a finally block or, for setUpdatePeriod, directly. A one-second periodic task,
 * updateState, polls the switch devices and the purge controller, brings live states up to date,
 * reapplies heaters and valves, and publishes only on change. Commands and polling rely on
 * postInit having filled swDevices and fanControl from the injected children.
 */
package org.galvirio.ccs.subsystem.utility;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.galvirio.ccs.Subsystem;
import org.galvirio.ccs.bus.data.AgentInfo;
import org.galvirio.ccs.bus.data.KeyValueData;
import org.galvirio.ccs.command.annotations.Argument;
import org.galvirio.ccs.command.annotations.Command;
import org.galvirio.ccs.commons.annotations.LookupField;
import org.galvirio.ccs.commons.annotations.LookupName;
import org.galvirio.ccs.framework.AgentPeriodicTask;
import org.galvirio.ccs.framework.HasLifecycle;
import org.galvirio.ccs.services.AgentPeriodicTaskService;
import org.galvirio.ccs.services.AgentPropertiesService;
import org.galvirio.ccs.subsystem.common.ErrorUtils;
import org.galvirio.ccs.subsystem.pathfinder.FanPIControl;
import org.galvirio.ccs.subsystem.pathfinder.data.VacuumException;
import org.galvirio.ccs.subsystem.utility.constants.FanState;
import org.galvirio.ccs.subsystem.utility.constants.HeaterState;
import org.galvirio.ccs.subsystem.utility.constants.PurgeTestFans;
import org.galvirio.ccs.subsystem.utility.constants.PurgeTestHeaters;
import org.galvirio.ccs.subsystem.utility.constants.PurgeTestSwitches;
import org.galvirio.ccs.subsystem.utility.constants.PurgeTestValves;
import org.galvirio.ccs.subsystem.utility.constants.SwitchState;
import org.galvirio.ccs.subsystem.utility.constants.ValveState;
import org.galvirio.ccs.subsystem.utility.constants.VpcControlState;
import org.galvirio.ccs.subsystem.utility.data.PurgeTestState;
import org.galvirio.ccs.subsystem.utility.data.UtilityException;

public class PurgeTestMain extends Subsystem implements HasLifecycle {

    /**
     * Map from switch id to switch device id
     */
    private static final int[] devNums = new int[PurgeTestSwitches.NUM_SWITCHES];
    static {
        // Several switches share one physical device, so this table gives the index into swDevices
        // for each switch id, e.g. both BFR heaters resolve to the DEVC_BFR slot.
        devNums[PurgeTestSwitches.SW_BFR_24V_PDU] = PurgeTestSwitches.DEVC_BFR;
        devNums[PurgeTestSwitches.SW_BFR_48V_PDU] = PurgeTestSwitches.DEVC_BFR;
        devNums[PurgeTestSwitches.SW_BFR_HEATER_1] = PurgeTestSwitches.DEVC_BFR;
        devNums[PurgeTestSwitches.SW_BFR_HEATER_2] = PurgeTestSwitches.DEVC_BFR;
        devNums[PurgeTestSwitches.SW_BFR_HTR_SIM] = PurgeTestSwitches.DEVC_BFR;
        devNums[PurgeTestSwitches.SW_PDU_24V_MAIN] = PurgeTestSwitches.DEVC_PDU_24V;
        devNums[PurgeTestSwitches.SW_PDU_ELEX] = PurgeTestSwitches.DEVC_PDU_24V;
        devNums[PurgeTestSwitches.SW_PDU_48V_MAIN] = PurgeTestSwitches.DEVC_PDU_48V;
        devNums[PurgeTestSwitches.SW_PDU_UT_FAN] = PurgeTestSwitches.DEVC_PDU_48V;
        devNums[PurgeTestSwitches.SW_PDU_MPC_FAN] = PurgeTestSwitches.DEVC_PDU_48V;
        devNums[PurgeTestSwitches.SW_PDU_VPC_FAN] = PurgeTestSwitches.DEVC_PDU_48V;
    }

    /**
     * Map from switch id to sub-switch number
     */
    private static final int[] swNums = new int[PurgeTestSwitches.NUM_SWITCHES];
    static {
        // The channel number passed to switchOn, switchOff and isSwitchOn on the device chosen by
        // devNums; the two main PDU switches pass -1 as it stands.
        swNums[PurgeTestSwitches.SW_BFR_24V_PDU] = 3;
        swNums[PurgeTestSwitches.SW_BFR_48V_PDU] = 2;
        swNums[PurgeTestSwitches.SW_BFR_HEATER_1] = 0;
        swNums[PurgeTestSwitches.SW_BFR_HEATER_2] = 1;
        swNums[PurgeTestSwitches.SW_BFR_HTR_SIM] = 4;
        swNums[PurgeTestSwitches.SW_PDU_24V_MAIN] = -1;
        swNums[PurgeTestSwitches.SW_PDU_ELEX] = 1;
        swNums[PurgeTestSwitches.SW_PDU_48V_MAIN] = -1;
        swNums[PurgeTestSwitches.SW_PDU_UT_FAN] = 3;
        swNums[PurgeTestSwitches.SW_PDU_MPC_FAN] = 4;
        swNums[PurgeTestSwitches.SW_PDU_VPC_FAN] = 6;
    }


    /**
     * Gives readable device names for the config error that postInit reports when a swDevices slot
     * is left empty.
     */
    private static final Map<Integer, String> typeMap = new HashMap<>();
    static {
        typeMap.put(PurgeTestSwitches.DEVC_BFR, "BFR");
        typeMap.put(PurgeTestSwitches.DEVC_PDU_24V, "24V PDU");
        typeMap.put(PurgeTestSwitches.DEVC_PDU_48V, "48V PDU");
    }
    private static final Logger LOG = Logger.getLogger(PurgeTestMain.class.getName());

    /**
     * Injected agent name, used only to label config errors in postInit.
     */
    @LookupName
    String name;

    @LookupField(strategy = LookupField.Strategy.TREE)
    private AgentPropertiesService propertiesService;
    @LookupField(strategy = LookupField.Strategy.TREE)
    private AgentPeriodicTaskService periodicTaskService;
    /**
     * Filled with child SwitchControl components; postInit copies each into swDevices at the slot
     * given by its getSwitchDevice.
     */
    @LookupField(strategy = LookupField.Strategy.CHILDREN)
    private final List<SwitchControl> swDeviceList = new ArrayList<>();
    /**
     * Child fan controllers keyed by name; mpcFan, vpcFan and utFan pick entries from this map.
     */
    @LookupField(strategy = LookupField.Strategy.CHILDREN)
    private final Map<String, FanPIControl> fanDeviceMap = new LinkedHashMap<>();

    @LookupField(strategy = LookupField.Strategy.CHILDREN)
    private VpcControlPT vpcControl;
    @LookupField(strategy = LookupField.Strategy.CHILDREN)
    private Maq20DevicePT purgeControl;

    /**
     * Key into fanDeviceMap for the MPC fan; if it is null or names no entry, postInit reports a
     * config error and that fanControl slot stays null.
     */
    private String mpcFan;
    private String vpcFan;
    private String utFan;

    /**
     * Indexed by device id, so getSwitchDevice must return a value below NUM_DEVICES or postInit
     * fails with an index error.
     */
    private final SwitchControl[] swDevices = new SwitchControl[PurgeTestSwitches.NUM_DEVICES];
    /**
     * Serves both as the published state object and as the lock that commands and updateState hold
     * while reading and changing it.
     */
    private final PurgeTestState purgeState = new PurgeTestState();
    /**
     * Indexed by fan id (FAN_MPC_ID, FAN_VPC_ID, FAN_UT_ID); slots stay null when the matching fan
     * is not configured.
     */
    private final FanPIControl[] fanControl = new FanPIControl[PurgeTestFans.NUM_FANS];

    /**
     * Creates a new <code>PurgeTestMain</code> instance.
     */
    public PurgeTestMain() {
        // Registers as a worker agent named purgetest.
        super("purgetest", AgentInfo.AgentType.WORKER);
    }

    /**
     * The poll task runs every 1000 ms and is separate from the monitor-publish task whose period
     * getTickPeriod and setTickPeriod handle.
     */
    @Override
    public void build() {
        // Create a custom periodic task to monitor the purge control
        AgentPeriodicTask pt = new AgentPeriodicTask("Purge-state", () -> updateState())
            .withPeriod(Duration.ofMillis(1000));
        periodicTaskService.scheduleAgentPeriodicTask(pt);
    }

    @Override
    public void postInit() {
        // Publishes the concrete class name as an agent property.
        propertiesService.setAgentProperty("purgeTestType", getClass().getCanonicalName());
        for (SwitchControl sd : swDeviceList) {
            // If two children report the same device id, the later one in the list replaces the
            // earlier one.
            swDevices[sd.getSwitchDevice()] = sd;
        }

        // Every slot must be filled; typeMap supplies the name for the error, which is null for a
        // slot index not in typeMap.
        for (int j = 0; j < swDevices.length; ++j) {
            if (swDevices[j] == null) {
                ErrorUtils.reportConfigError(LOG, name, typeMap.get(j), "has not been defined");
            }
        }

        if (mpcFan != null) {
            fanControl[PurgeTestFans.FAN_MPC_ID] = fanDeviceMap.get(mpcFan);
        }
        if (fanControl[PurgeTestFans.FAN_MPC_ID] == null) {
            ErrorUtils.reportConfigError(LOG, name, "mpcFan", "not specified or not defined");
        }
        if (vpcFan != null) {
            fanControl[PurgeTestFans.FAN_VPC_ID] = fanDeviceMap.get(vpcFan);
        }
        if (fanControl[PurgeTestFans.FAN_VPC_ID] == null) {
            ErrorUtils.reportConfigError(LOG, name, "vpcFan", "not specified or not defined");
        }
        if (utFan != null) {
            fanControl[PurgeTestFans.FAN_UT_ID] = fanDeviceMap.get(utFan);
        }
        if (fanControl[PurgeTestFans.FAN_UT_ID] == null) {
            ErrorUtils.reportConfigError(LOG, name, "utFan", "not specified or not defined");
        }

        if (vpcControl == null) {
            ErrorUtils.reportConfigError(LOG, name, "VpcControl", "has not been defined");
        }
        if (purgeControl == null) {
            ErrorUtils.reportConfigError(LOG, name, "PurgeMaq20Device", "has not been defined");
        }

        // Seeds the stored values of both VPC heaters from vpcControl's current delta
        // temperatures, so setHeaterValue changes start from the controller's figures.
        purgeState.setHeaterValue(PurgeTestHeaters.HEATER_VPC1_ID, vpcControl.getDeltaTemp(PurgeTestHeaters.HEATER_VPC1_ID));
        purgeState.setHeaterValue(PurgeTestHeaters.HEATER_VPC2_ID, vpcControl.getDeltaTemp(PurgeTestHeaters.HEATER_VPC2_ID));
    }

    @Override
    public void postStart() {
        LOG.info("Purge test subsystem started");
    }

    @Command(type = Command.CommandType.QUERY, description="Get the full state")
    public PurgeTestState getFullState() {
        // Refreshes the tick period before returning the live state object itself, not a copy.
        purgeState.setTickMillis(getTickPeriod());
        return purgeState;
    }

    @Command(type = Command.CommandType.QUERY, description="Get list of switch names")
    public List<String> getSwitchNames() {
        // Copies the key set so callers get a list they own; its order follows the constants map.
        return new ArrayList<>(PurgeTestSwitches.switchNameToId.keySet());
    }

    @Command(type = Command.CommandType.ACTION, description="Turn on/off a named switch")
    public void setSwitchOn(@Argument(description="The switch name") String name, @Argument(description="Whether to turn on") boolean on) throws UtilityException {
        try {
            Integer sw = PurgeTestSwitches.switchNameToId.get(name);
            if (sw == null) {
                throw new UtilityException("Invalid switch name: " + name);
            }

            // Locking keeps the base and live switch states consistent with a concurrent
            // updateState poll.
            synchronized (purgeState) {
                SwitchState state = on ? SwitchState.ON : SwitchState.OFF;

                // If we are already in the desired state, don't do anything
                if (state == purgeState.getSwitchBaseState(sw)) {
                    return;
                }

                // Record the base state in case we have to override it temporarily,
                // e.g., if we are in OFFLINE state.
                purgeState.setSwitchBaseState(sw, state);

                // If we are in the OFFLINE state, don't do anything more
                if (purgeState.getSwitchState(sw) == SwitchState.OFFLINE) {
                    // The requested state is kept only as the base state; hardware is left alone
                    // while the device is unreachable.
                    return;
                }

                purgeState.setSwitchState(sw, state);
                // Calls the private overload, which maps the id to a device and channel; e.g.
                // SW_PDU_UT_FAN goes to the 48V PDU, channel 3.
                setSwitchOn(sw, on);
            }
        } finally {
            // Runs on every exit, including an invalid name or an early return, so clients always
            // see the current state.
            publishState();
        }
    }

    @Command(type = Command.CommandType.QUERY, description="Get list of fan names")
    public List<String> getFanNames() {
        return new ArrayList<>(PurgeTestFans.fanNameToId.keySet());
    }

    @Command(type = Command.CommandType.ACTION, description="Set a fan control state")
    public void setFanState(@Argument(description="The fan name") String name, @Argument(description="The control state") FanState state) throws UtilityException, VacuumException {
        try {
            int fanId = getFanId(name);

            // OFFLINE is only set by polling, and TEMP is allowed only for fans whose hasTempState
            // entry is true; both are refused before any state changes.
            if (state == FanState.OFFLINE || (state == FanState.TEMP && !PurgeTestFans.hasTempState[fanId])) {
                throw new UtilityException("Invalid " + name + " state: " + state);
            }

            synchronized (purgeState) {
                // If we are already in the desired state, don't do anything
                if (state == purgeState.getFanBaseState(fanId)) {
                    return;
                }

                // Record the base state in case we have to override it temporarily,
                // e.g., if we are in OFFLINE state.
                purgeState.setFanBaseState(fanId, state);

                // If we are in the OFFLINE state, don't do anything more
                if (purgeState.getFanState(fanId) == FanState.OFFLINE) {
                    return;
                }

                purgeState.setFanState(fanId, state);
                FanPIControl ctrlr = fanControl[fanId];
                // TEMP sets the target delta temperature and starts the PI loop from the stored
                // speed. Other states stop the loop on temperature-capable fans, and SPEED then
                // applies the stored speed. The power switch is then turned on for any state but
                // OFF; e.g. OFF to SPEED gives base and live SPEED, setSpeed(stored speed), switch
                // on.
                if (state == FanState.TEMP) {
                    ctrlr.setTemperature(purgeState.getDeltaTemp(fanId));
                    ctrlr.startLoop(purgeState.getFanSpeed(fanId));
                } else {
                    if (PurgeTestFans.hasTempState[fanId]) {
                        ctrlr.stopLoop();
                    }
                    if (state == FanState.SPEED) {
                        ctrlr.setSpeed(purgeState.getFanSpeed(fanId));
                    }
                }

                // Turn the power switch on or off
                setSwitchOn(PurgeTestFans.fanSwitchMap.get(fanId), state != FanState.OFF);
            }
        } finally {
            publishState();
        }
    }

    @Command(type = Command.CommandType.ACTION, description="Set a fan speed")
    public void setFanSpeed(@Argument(description="The fan name") String name, @Argument(description="The fan speed") double speed) throws UtilityException {
        try {
            int fanId = getFanId(name);

            synchronized (purgeState) {
                purgeState.setFanSpeed(fanId, speed);
                if (purgeState.getFanState(fanId) == FanState.SPEED) {
                    fanControl[fanId].setSpeed(speed);
                }
            }
        } finally {
            publishState();
        }
    }

    @Command(type = Command.CommandType.ACTION, description="Set the VPC control state")
    public void setVpcState(@Argument(description="The control state") VpcControlState state) throws UtilityException {
        try {
            synchronized (purgeState) {
                // If we are already in the desired state, don't do anything
                if (state == purgeState.getVpcState()) {
                    // Leaving early still publishes through the finally block.
                    return;
                }

                purgeState.setVpcState(state);
                HeaterState h1State = purgeState.getHeaterState(PurgeTestHeaters.HEATER_VPC1_ID);
                HeaterState h2State = purgeState.getHeaterState(PurgeTestHeaters.HEATER_VPC2_ID);
                if (state == VpcControlState.TEMP) {
                    if (h1State != HeaterState.OFFLINE) {
                        // Only the recorded state changes here; the VPC loop drives the heater
                        // from now on, and setHeaterState and operateHeater ignore heaters in
                        // TEMP.
                        purgeState.setHeaterState(PurgeTestHeaters.HEATER_VPC1_ID, HeaterState.TEMP);
                    }
                    if (h2State != HeaterState.OFFLINE) {
                        purgeState.setHeaterState(PurgeTestHeaters.HEATER_VPC2_ID, HeaterState.TEMP);
                    }
                    vpcControl.startLoop();
                } else {
                    // Switch back to the previous state
                    vpcControl.stopLoop();

                    if (h1State != HeaterState.OFFLINE) {
                        purgeState.setHeaterState(PurgeTestHeaters.HEATER_VPC1_ID, purgeState.getHeaterBaseState(PurgeTestHeaters.HEATER_VPC1_ID));
                        operateHeater(PurgeTestHeaters.HEATER_VPC1_ID);
                    }

                    if (h2State != HeaterState.OFFLINE) {
                        purgeState.setHeaterState(PurgeTestHeaters.HEATER_VPC2_ID, purgeState.getHeaterBaseState(PurgeTestHeaters.HEATER_VPC2_ID));
                        operateHeater(PurgeTestHeaters.HEATER_VPC2_ID);
                    }
                }
            }
        } finally {
            publishState();
        }
    }

    @Command(type = Command.CommandType.QUERY, description="Get list of valve names")
    public List<String> getValveNames() {
        return new ArrayList<>(PurgeTestValves.valveNameToId.keySet());
    }

    @Command(type = Command.CommandType.ACTION, description="Set a valve control state")
    public void setValveState(@Argument(description="The valve name") String name, @Argument(description="The control state") ValveState state) throws UtilityException {
        try {
            int valveId = getValveId(name);

            // OFFLINE and TEMP come only from polling or the VPC mode, so they cannot be
            // requested.
            if (state == ValveState.OFFLINE || state == ValveState.TEMP) {
                throw new UtilityException("Invalid " + name + " state: " + state);
            }

            synchronized (purgeState) {
                // If we are already in the desired state, don't do anything
                if (state == purgeState.getValveBaseState(valveId)) {
                    return;
                }

                // Record the base state in case we have to override it temporarily,
                // e.g., if we are in OFFLINE state.
                purgeState.setValveBaseState(valveId, state);

                // If we are in the OFFLINE or TEMP state, don't do anything
                ValveState currState = purgeState.getValveState(valveId);
                // The base state is kept; updateState restores it once the controller is back
                // online or the VPC leaves TEMP.
                if (currState == ValveState.OFFLINE || currState == ValveState.TEMP) {
                    return;
                }

                purgeState.setValveState(valveId, state);
                operateValve(valveId);
            }
        } finally {
            publishState();
        }
    }

    @Command(type = Command.CommandType.ACTION, description="Set a valve position")
    public void setValvePosition(@Argument(description="The valve name") String name, @Argument(description="The valve position") double position) throws UtilityException {
        try {
            int valveId = getValveId(name);

            synchronized (purgeState) {
                purgeState.setValvePosition(valveId, position);
                if (purgeState.getValveState(valveId) == ValveState.POSN) {
                    operateValve(valveId);
                }
            }
        } finally {
            publishState();
        }
    }

    @Command(type = Command.CommandType.ACTION, description="Set a delta temperature")
    public void setFanDeltaTemp(@Argument(description="The fan name") String name, @Argument(description="The delta temperature") double temp) throws UtilityException, VacuumException {
        try {
            int fanId = getFanId(name);

            synchronized (purgeState) {
                // The stored delta is also what setFanState uses when entering TEMP. It goes to
                // the live controller only for fans now in TEMP, and never for the VPC fan.
                purgeState.setDeltaTemp(fanId, temp);
                // We ignore the VPC fan here.
                if (purgeState.getFanState(fanId) == FanState.TEMP && fanId != PurgeTestFans.FAN_VPC_ID) {
                    fanControl[fanId].setTemperature(temp);
                }
            }
        } finally {
            publishState();
        }
    }

    @Command(type = Command.CommandType.QUERY, description="Get list of heater names")
    public List<String> getHeaterNames() {
        return new ArrayList<>(PurgeTestHeaters.heaterNameToId.keySet());
    }

    @Command(type = Command.CommandType.ACTION, description="Set a heater control state")
    public void setHeaterState(@Argument(description="The heater name") String name, @Argument(description="The control state") HeaterState state) throws UtilityException {
        try {
            int htrId = getHeaterId(name);

            // OFFLINE and TEMP are set by polling and setVpcState, never by request.
            if (state == HeaterState.OFFLINE || state == HeaterState.TEMP) {
                throw new UtilityException("Invalid " + name + " state: " + state);
            }

            synchronized (purgeState) {
                // If we are already in the desired state, don't do anything
                if (state == purgeState.getHeaterBaseState(htrId)) {
                    return;
                }

                // Record the base state in case we have to override it temporarily,
                // e.g., if we are in OFFLINE state.
                purgeState.setHeaterBaseState(htrId, state);

                // If we are in the OFFLINE or TEMP state, don't do anything
                HeaterState currState = purgeState.getHeaterState(htrId);
                // A heater under VPC control keeps its new base state, which setVpcState restores
                // when the VPC leaves TEMP.
                if (currState == HeaterState.OFFLINE || currState == HeaterState.TEMP) {
                    return;
                }

                purgeState.setHeaterState(htrId, state);
                operateHeater(htrId);
            }
        } finally {
            publishState();
        }
    }

    @Command(type = Command.CommandType.ACTION, description="Set a heater power")
    public void setHeaterValue(@Argument(description="The heater name") String name, @Argument(description="The value") double value) throws UtilityException {
        try {
            int htrId = getHeaterId(name);

            synchronized (purgeState) {
                purgeState.setHeaterValue(htrId, value);
                if (htrId == PurgeTestHeaters.HEATER_SIM_ID) {
                    operateHeater(htrId);
                } else {
                    if (purgeState.getHeaterState(htrId) == HeaterState.TEMP) {
                        vpcControl.setDeltaTemp(htrId, value);
                    }
                }
            }
        } finally {
            publishState();
        }
    }

    @Command(type = Command.CommandType.ACTION, description="Set the update period")
    public void setUpdatePeriod(@Argument(name = "period", description="The tick period (msecs)") int period) {
        setTickPeriod(period);
        publishState();
    }

    private void setSwitchOn(int sw, boolean on) throws UtilityException {
        // Ids come from constants maps, but the check keeps a bad entry from indexing past devNums
        // and swNums.
        if (sw < 0 || sw >= PurgeTestSwitches.NUM_SWITCHES) {
            throw new UtilityException("Invalid switch number: " + sw);
        }

        if (on) {
            swDevices[devNums[sw]].switchOn(swNums[sw]);
        } else {
            swDevices[devNums[sw]].switchOff(swNums[sw]);
        }
    }

    /**
     * Does nothing in OFFLINE or TEMP; otherwise the switch follows ON versus any other state. The
     * simulation heater gets its power value after its switch is turned on.
     */
    private void operateHeater(int htrId) throws UtilityException {
        HeaterState state = purgeState.getHeaterState(htrId);
        if (state == HeaterState.OFFLINE || state == HeaterState.TEMP) {
            return;
        }

        setSwitchOn(PurgeTestHeaters.heaterSwitchMap.get(htrId), state == HeaterState.ON);
        if (htrId == PurgeTestHeaters.HEATER_SIM_ID && state == HeaterState.ON) {
            purgeControl.setSimHeater(purgeState.getHeaterValue(htrId));
        }
    }

    /**
     * Valves give no readback, so this only writes. SHUT sends 0.0 and other driven states send
     * the stored position. Valve ids other than UT and VPC send nothing.
     */
    private void operateValve(int valveId) throws UtilityException {
        ValveState state = purgeState.getValveState(valveId);
        if (state == ValveState.OFFLINE || state == ValveState.TEMP) {
            return;
        }

        double position = state == ValveState.SHUT ? 0.0 : purgeState.getValvePosition(valveId);
        if (valveId == PurgeTestValves.VALVE_UT_ID) {
            purgeControl.setUtValve(position);
        } else if (valveId == PurgeTestValves.VALVE_VPC_ID) {
            purgeControl.setVpcValve(position);
        }
    }

    /**
     * Holds the lock for the whole pass, so commands wait until every device has been read and
     * reconciled.
     */
    private void updateState() {
        synchronized (purgeState) {
            boolean changed = false;

            // Update switch states
            for (int sw = 0; sw < PurgeTestSwitches.NUM_PWR_SWITCHES; ++sw) {
                // A null reading means OFFLINE. Any real reading becomes the new base state, so
                // changes made at the device are adopted. OFFLINE leaves the base state as it was.
                Boolean st = swDevices[devNums[sw]].isSwitchOn(swNums[sw]);
                SwitchState ss = st == null ? SwitchState.OFFLINE :
                        (st ? SwitchState.ON : SwitchState.OFF);
                if (ss != purgeState.getSwitchState(sw)) {
                    if (ss != SwitchState.OFFLINE) {
                        purgeState.setSwitchBaseState(sw, ss);
                    }
                    purgeState.setSwitchState(sw, ss);
                    changed = true;
                }
            }

            // Update fan states
            for (int fan = 0; fan < PurgeTestFans.NUM_FANS; ++fan) {
                int sw = PurgeTestFans.fanSwitchMap.get(fan);
                // A fan's state comes from its power switch: unreadable gives OFFLINE, off gives
                // OFF, and on gives back its base state. E.g. a SPEED fan whose PDU comes back
                // with the switch on returns to SPEED and gets its stored speed again.
                Boolean st = swDevices[devNums[sw]].isSwitchOn(swNums[sw]);
                FanState fs = st == null ? FanState.OFFLINE :
                        (!st ? FanState.OFF : purgeState.getFanBaseState(fan));
                if (fs != purgeState.getFanState(fan)) {
                    if (fs != FanState.OFFLINE) {
                        purgeState.setFanBaseState(fan, fs);
                    }
                    purgeState.setFanState(fan, fs);
                    FanPIControl ctrlr = fanControl[fan];
                    // The controller may be null if the fan was not configured, and only SPEED
                    // reapplies a setting here.
                    if (ctrlr != null && fs == FanState.SPEED) {
                        ctrlr.setSpeed(purgeState.getFanSpeed(fan));
                    }
                    changed = true;
                }
            }

            // Update heater states
            for (int htr = 0; htr < PurgeTestHeaters.NUM_HEATERS; ++htr) {
                int sw = PurgeTestHeaters.heaterSwitchMap.get(htr);
                // Unreadable gives OFFLINE. A heater with hasAutoState reports TEMP while the VPC
                // is in TEMP, whatever its switch reads. Otherwise the switch gives ON or OFF.
                Boolean st = swDevices[devNums[sw]].isSwitchOn(swNums[sw]);
                
                // Some heaters can only be autocontrolled with the VPC control state.
                HeaterState hs = st == null ? HeaterState.OFFLINE :
                        (PurgeTestHeaters.hasAutoState[htr] && purgeState.getVpcState() == VpcControlState.TEMP ? 
                        HeaterState.TEMP : (st ? HeaterState.ON : HeaterState.OFF));
                if (hs != purgeState.getHeaterState(htr)) {
                    // TEMP and OFFLINE are temporary, so they leave the base state that
                    // setVpcState later restores.
                    if (hs != HeaterState.TEMP && hs != HeaterState.OFFLINE) {
                        purgeState.setHeaterBaseState(htr, hs);
                    }
                    purgeState.setHeaterState(htr, hs);
            
                    try {
                        // Drives the switch to match the new state; a failure is logged so the
                        // rest of the poll still runs.
                        operateHeater(htr);
                    } catch (UtilityException e) {
                        LOG.log(Level.SEVERE, "Error operating heater {0}: {1}", new Object[] {htr, e});
                    }
                    changed = true;
                }
            }

            // Update valve states
            for (int valve = 0; valve < PurgeTestValves.NUM_VALVES; ++valve) {
                // Some valves can only be autocontrolled with the VPC control state.
                ValveState vs = !purgeControl.isOnline() ? ValveState.OFFLINE :
                        (PurgeTestValves.hasTempState[valve] && purgeState.getVpcState() == VpcControlState.TEMP ?
                        ValveState.TEMP : purgeState.getValveBaseState(valve));
                // Valves are OFFLINE while purgeControl is not online and TEMP while the VPC is in
                // TEMP for temperature-capable valves. Otherwise they take their base state, so
                // returning from either state re-sends the requested position.
                if (vs != purgeState.getValveState(valve)) {
                    purgeState.setValveState(valve, vs);
                    try {
                        operateValve(valve);
                    } catch (UtilityException e) {
                        LOG.log(Level.SEVERE, "Error operating valve {0}: {1}", new Object[] {valve, e});
                    }
                    changed = true;
                }
            }

            // Publishing only on change keeps the once-per-second poll from flooding the status
            // bus.
            if (changed) {
                publishState();
            }
        }
    }

    private void setTickPeriod(long period) {
        // Acts on the task named monitor-publish, not on the Purge-state task scheduled in build.
        periodicTaskService.setPeriodicTaskPeriod("monitor-publish", Duration.ofMillis(period));
    }

    private int getTickPeriod() {
        // Milliseconds, narrowed to int.
        return (int) periodicTaskService.getPeriodicTaskPeriod("monitor-publish").toMillis();
    }

    private void publishState() {
        // Stamps the current tick period so clients see it with every state snapshot.
        purgeState.setTickMillis(getTickPeriod());
        publishSubsystemDataOnStatusBus(new KeyValueData("PurgeTestState", purgeState));
    }

    private int getFanId(String name) throws UtilityException {
        // Unknown names throw UtilityException, which the command's finally block follows with a
        // publish.
        Integer id = PurgeTestFans.fanNameToId.get(name);
        if (id == null) {
            throw new UtilityException("Invalid fan name: " + name);
        }
        return id.intValue();
    }

    private int getValveId(String name) throws UtilityException {
        Integer id = PurgeTestValves.valveNameToId.get(name);
        if (id == null) {
            throw new UtilityException("Invalid valve name: " + name);
        }
        return id.intValue();
    }

    private int getHeaterId(String name) throws UtilityException {
        Integer id = PurgeTestHeaters.heaterNameToId.get(name);
        if (id == null) {
            throw new UtilityException("Invalid heater name: " + name);
        }
        return id.intValue();
    }
}
