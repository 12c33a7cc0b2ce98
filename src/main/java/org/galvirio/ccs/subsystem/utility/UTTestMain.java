/*
 * Runs the utility trunk test agent: it maps named switches, fans and valves to their hardware,
 * keeps one shared UTTestState, and publishes that state on the status bus. Each command method
 * looks up an ID, then, while holding the lock on utTestState, records the request as a base state
 * and drives the hardware only when the current state is not OFFLINE. A periodic task polls the
 * switch devices and the Maq20 device every 1000 ms. It moves current states to OFFLINE or back
 * again and publishes when anything changed. build must schedule that task, and postInit must
 * index swDevices, before commands or polls touch the hardware.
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
import org.galvirio.ccs.command.annotations.Command.CommandType;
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
import org.galvirio.ccs.subsystem.utility.constants.SwitchState;
import org.galvirio.ccs.subsystem.utility.constants.UTTestFans;
import org.galvirio.ccs.subsystem.utility.constants.UTTestSwitches;
import org.galvirio.ccs.subsystem.utility.constants.UTTestValves;
import org.galvirio.ccs.subsystem.utility.constants.ValveState;
import org.galvirio.ccs.subsystem.utility.data.UTTestState;
import org.galvirio.ccs.subsystem.utility.data.UtilityException;

/**
 *
 * The UTTestMain subsystem implementation.
 *
 **/
public class UTTestMain extends Subsystem implements HasLifecycle {
    // Device references from switch number to device number and device switch number
    private static final int devNums[] = new int[UTTestSwitches.NUM_SWITCHES];
    /**
     * Channel number on the owning device for each switch, passed as-is to switchOn, switchOff and
     * isSwitchOn; two entries hold -1.
     */
    private static final int swNums[] = new int[UTTestSwitches.NUM_SWITCHES];
    /**
     * Keyed by device number and used only to name a missing device in postInit's configuration
     * error.
     */
    private static final Map<Integer, String> typeMap = new HashMap();

    static {
        // For example, switch SW_PDU_ELEX resolves to device DEVC_PDU_24V and channel 1, and
        // SW_PDU_UT_FAN to device DEVC_PDU_48V and channel 3.
        devNums[UTTestSwitches.SW_BFR_24V_PDU] = UTTestSwitches.DEVC_BFR;
        devNums[UTTestSwitches.SW_BFR_48V_PDU] = UTTestSwitches.DEVC_BFR;
        devNums[UTTestSwitches.SW_PDU_24V_MAIN] = UTTestSwitches.DEVC_PDU_24V;
        devNums[UTTestSwitches.SW_PDU_ELEX] = UTTestSwitches.DEVC_PDU_24V;
        devNums[UTTestSwitches.SW_PDU_48V_MAIN] = UTTestSwitches.DEVC_PDU_48V;
        devNums[UTTestSwitches.SW_PDU_UT_FAN] = UTTestSwitches.DEVC_PDU_48V;
        swNums[UTTestSwitches.SW_BFR_24V_PDU] = 3;
        swNums[UTTestSwitches.SW_BFR_48V_PDU] = 2;
        swNums[UTTestSwitches.SW_PDU_24V_MAIN] = -1;
        swNums[UTTestSwitches.SW_PDU_ELEX] = 1;
        swNums[UTTestSwitches.SW_PDU_48V_MAIN] = -1;
        swNums[UTTestSwitches.SW_PDU_UT_FAN] = 3;

        typeMap.put(UTTestSwitches.DEVC_BFR, "BFR");
        typeMap.put(UTTestSwitches.DEVC_PDU_24V, "24V PDU");
        typeMap.put(UTTestSwitches.DEVC_PDU_48V, "48V PDU");
    }

    private static final Logger LOG = Logger.getLogger(UTTestMain.class.getName());

    @LookupName
    String name;
    /**
     * Needed both to publish the agent type property and, via periodicTaskService, to reach task
     * periods.
     */
    @LookupField(strategy = LookupField.Strategy.TREE)
    private AgentPropertiesService propertiesService;
    @LookupField(strategy = LookupField.Strategy.TREE)
    private AgentPeriodicTaskService periodicTaskService;
    /**
     * Filled by injection in no fixed index order; postInit copies each entry into swDevices at
     * the slot given by getSwitchDevice.
     */
    @LookupField(strategy = LookupField.Strategy.CHILDREN)
    private final List<SwitchControl> swDeviceList = new ArrayList<>();
    /**
     * Keyed by name so that the configured utFan name can select the fan controller.
     */
    @LookupField(strategy = LookupField.Strategy.CHILDREN)
    private final Map<String, FanPIControl> fanDeviceMap = new LinkedHashMap<>();
    /**
     * Valve hardware; its isOnline result decides whether every valve is OFFLINE in updateState.
     */
    @LookupField(strategy = LookupField.Strategy.CHILDREN)
    private Maq20DevicePT utControl;

    // Name of the fan control used for the test fan
    private String utFan;

    // Field for switch devices
    private final SwitchControl[] swDevices = new SwitchControl[UTTestSwitches.NUM_DEVICES];

    /**
     * Holds both requested (base) and effective states, and is the lock object that every command
     * and the poll synchronize on, so their updates never interleave.
     */
    private final UTTestState utTestState = new UTTestState();

    // Field for the PI controls for these fans
    private final FanPIControl[] fanControl = new FanPIControl[UTTestFans.NUM_FANS];

    /**
     * Registers the agent as "uttest" of worker type and sets a full-paths agent property right
     * after construction.
     */
    public UTTestMain() {
        super("uttest", AgentInfo.AgentType.WORKER);
        getAgentInfo().getAgentProperties().put("org.galvirio.ccs.use.full.paths", "true");
    }

    /**
     * Schedules the poll under the name "uttest-state" at a fixed 1000 ms; setUpdatePeriod changes
     * "monitor-publish" and does not alter this period.
     */
    @Override
    public void build() {
        // Schedule the state update task
        AgentPeriodicTask pt = new AgentPeriodicTask("uttest-state", () -> updateState()).
                withPeriod(Duration.ofMillis(1000));
        // Later polls read swDevices and fanControl, which stay empty until postInit fills them.
        periodicTaskService.scheduleAgentPeriodicTask(pt);
    }

    @Override
    public void postInit() {
        // Advertises the concrete class name as the utTestType agent property.
        propertiesService.setAgentProperty("utTestType", this.getClass().getCanonicalName());

        // Validate the switch control configuration
        for (SwitchControl sd : swDeviceList) {
            // getSwitchDevice must lie in 0 to NUM_DEVICES-1, or the store throws; if two devices
            // report the same number, the later one wins.
            swDevices[sd.getSwitchDevice()] = sd;
        }
        // Any device slot left empty is reported by its typeMap label; an index with no label
        // gives null to the report.
        for (int j = 0; j < swDevices.length; j++) {
            if (swDevices[j] == null) {
                ErrorUtils.reportConfigError(LOG, name, typeMap.get(j), "has not been defined");
            }
        }

        // Validate and associate the test fan control
        if (utFan != null) {
            // An unknown name yields null from the map, which the following check reports.
            fanControl[UTTestFans.FAN_UT_ID] = fanDeviceMap.get(utFan);

        }
        // Also taken when utFan was never set, because the slot then stays null.
        if (fanControl[UTTestFans.FAN_UT_ID] == null) {
            ErrorUtils.reportConfigError(LOG, name, "utFan", "not specified or not defined");
        }

        // Validate the Maq20 control device
        if (utControl == null) {
            // Valve commands and every poll call utControl, so its absence is reported here.
            ErrorUtils.reportConfigError(LOG, name, "UTMaq20Device", "has not been defined");
        }

    }

    @Override
    public void postStart() {
        LOG.info("Utility trunk test subsystem started");
    }

    /**
     * Get the full utility trunk test state.
     *
     * @return The state
     */
    @Command(type = CommandType.QUERY, description = "Get the full state")
    public UTTestState getFullState() {
        // Refreshes the tick before returning; the caller receives the shared state object itself.
        utTestState.setTickMillis(getTickPeriod());
        return utTestState;
    }

    /**
     * Get the list of switch names.
     *
     * @return The list of names
     */
    @Command(type = CommandType.QUERY, description = "Get list of switch names")
    public List<String> getSwitchNames() {
        // The list follows the key order of the name map and is a new list, so changing it leaves
        // the map alone.
        return new ArrayList<>(UTTestSwitches.switchNameToId.keySet());
    }

    /**
     * Set a switch state on/off
     *
     * @param name The switch name
     * @param on True for on state
     * @throws UtilityException if an error occurs.
     */
    @Command(type = CommandType.ACTION, description = "Turn on/off a named switch")
    public void setSwitchOn(
            @Argument(description = "The switch name") String name,
            @Argument(description = "Whether to turn on") boolean on
    ) throws UtilityException {
        // The finally block publishes state on every exit: success, no-op return, offline return
        // or exception.
        try {
            Integer sw = UTTestSwitches.switchNameToId.get(name);
            if (sw == null) {
                throw new UtilityException("Invalid switch name: " + name);
            }
            synchronized (utTestState) {
                SwitchState state = on ? SwitchState.ON : SwitchState.OFF;
                // Asking for the state already requested is a no-op; nothing is written and no
                // hardware is touched.
                if (state == utTestState.getSwitchBaseState(sw)) {
                    return;
                }
                // The request is kept even while offline, but once updateState next reads the
                // switch it replaces this base with the hardware reading.
                utTestState.setSwitchBaseState(sw, state);
                if (utTestState.getSwitchState(sw) == SwitchState.OFFLINE) {
                    return; // Switch is offline
                }
                utTestState.setSwitchState(sw, state);
                // Calls the private int overload, which maps the switch to its device and channel.
                setSwitchOn(sw, on);
            }
        } finally {
            publishState();
        }
    }

    /**
     * Get the list of fan names.
     *
     * @return The list of names
     */
    @Command(type = CommandType.QUERY, description = "Get list of fan names")
    public List<String> getFanNames() {
        return new ArrayList<>(UTTestFans.fanNameToId.keySet());
    }

    /**
     * Set the fan control state.
     *
     * @param name The fan name
     * @param state The fan control state
     * @throws UtilityException if an error occurs.
     */
    @Command(type = CommandType.ACTION, description = "Set a fan control state")
    public void setFanState(
            @Argument(description = "The fan name") String name,
            @Argument(description = "The control state") FanState state
    ) throws UtilityException, VacuumException {
        try {
            int fanId = getFanId(name);
            // Because && binds tighter than ||, this rejects OFFLINE always and TEMP only for a
            // fan without a temperature state; SPEED and OFF are allowed.
            if (state == FanState.OFFLINE || state == FanState.TEMP && !UTTestFans.hasTempState[fanId]) {
                throw new UtilityException("Invalid " + name + " state: " + state);
            }
            synchronized (utTestState) {
                if (state == utTestState.getFanBaseState(fanId)) {
                    return;
                }
                utTestState.setFanBaseState(fanId, state);
                // An offline fan only records the request; the poll copies the base state into the
                // current state once its power switch reads on.
                if (utTestState.getFanState(fanId) == FanState.OFFLINE) {
                    return; // Fan is offline
                }
                utTestState.setFanState(fanId, state);

                FanPIControl ctrlr = fanControl[fanId];
                // TEMP loads the stored delta temperature as setpoint, then starts the loop from
                // the stored speed.
                if (state == FanState.TEMP) {
                    ctrlr.setTemperature(utTestState.getDeltaTemp(fanId));
                    ctrlr.startLoop(utTestState.getFanSpeed(fanId));
                } else {
                    // stopLoop is called only for fans that can run a loop; SPEED then applies the
                    // stored speed, while OFF does nothing more to the controller.
                    if (UTTestFans.hasTempState[fanId]) {
                        ctrlr.stopLoop();
                    }
                    if (state == FanState.SPEED) {
                        ctrlr.setSpeed(utTestState.getFanSpeed(fanId));
                    }
                }
                // The fan's power switch is turned off only for OFF; SPEED and TEMP turn it on,
                // after the controller has been set up.
                setSwitchOn(UTTestFans.fanSwitchMap.get(fanId), state != FanState.OFF);
            }
        } finally {
            publishState();
        }
    }

    /**
     * Set the fan speed.
     *
     * @param name The fan name
     * @param speed The fan speed
     * @throws UtilityException if an error occurs.
     */
    @Command(type = CommandType.ACTION, description = "Set a fan speed")
    public void setFanSpeed(
            @Argument(description = "The fan name") String name,
            @Argument(description = "The fan speed") double speed
    ) throws UtilityException {
        try {
            int fanId = getFanId(name);
            synchronized (utTestState) {
                // The speed is always stored but reaches the hardware only in SPEED state;
                // otherwise it waits for a later SPEED or TEMP transition.
                utTestState.setFanSpeed(fanId, speed);
                if (utTestState.getFanState(fanId) == FanState.SPEED) {
                    fanControl[fanId].setSpeed(speed);
                }
            }
        } finally {
            publishState();
        }
    }

    /**
     * Get the list of valve names.
     *
     * @return The list of names
     */
    @Command(type = CommandType.QUERY, description = "Get list of valve names")
    public List<String> getValveNames() {
        return new ArrayList<>(UTTestValves.valveNameToId.keySet());
    }

    /**
     * Set the valve control state.
     *
     * @param name The valve name
     * @param state The valve control state
     * @throws UtilityException if an error occurs.
     */
    @Command(type = CommandType.ACTION, description = "Set a valve control state")
    public void setValveState(
            @Argument(description = "The valve name") String name,
            @Argument(description = "The control state") ValveState state
    ) throws UtilityException {
        try {
            int valveId = getValveId(name);
            // OFFLINE and TEMP cannot be requested for a valve; only the other ValveState values
            // get through.
            if (state == ValveState.OFFLINE || state == ValveState.TEMP) {
                throw new UtilityException("Invalid " + name + " state: " + state);
            }
            synchronized (utTestState) {
                if (state == utTestState.getValveBaseState(valveId)) {
                    return;
                }
                utTestState.setValveBaseState(valveId, state);
                ValveState currState = utTestState.getValveState(valveId);
                // An offline valve keeps the new base state unapplied until the poll finds the
                // Maq20 device online again.
                if (currState == ValveState.OFFLINE || currState == ValveState.TEMP) {
                    return;
                }
                utTestState.setValveState(valveId, state);
                // operateValve reads the state just written back from utTestState to choose the
                // position.
                operateValve(valveId);
            }
        } finally {
            publishState();
        }
    }

    /**
     * Set the valve position.
     *
     * @param name The valve name
     * @param position The valve position
     * @throws UtilityException if an error occurs.
     */
    @Command(type = CommandType.ACTION, description = "Set a valve position")
    public void setValvePosition(
            @Argument(description = "The valve name") String name,
            @Argument(description = "The valve position") double position
    ) throws UtilityException {
        try {
            int valveId = getValveId(name);
            synchronized (utTestState) {
                // A position stored while the valve is not in POSN is kept and used on the next
                // switch to POSN.
                utTestState.setValvePosition(valveId, position);
                if (utTestState.getValveState(valveId) == ValveState.POSN) {
                    operateValve(valveId);
                }
            }
        } finally {
            publishState();
        }
    }

    /**
     * Set the delta temperature.
     *
     * @param name The fan name
     * @param temp The delta temperature
     * @throws UtilityException if an error occurs.
     */
    @Command(type = CommandType.ACTION, description = "Set a delta temperature")
    public void setFanDeltaTemp(
            @Argument(description = "The fan name") String name,
            @Argument(description = "The delta temperature") double temp
    ) throws UtilityException, VacuumException {
        try {
            int fanId = getFanId(name);
            synchronized (utTestState) {
                // The delta is stored in every state but sent to the controller only while the fan
                // runs in TEMP.
                utTestState.setDeltaTemp(fanId, temp);
                if (utTestState.getFanState(fanId) == FanState.TEMP) {
                    fanControl[fanId].setTemperature(temp);
                }
            }
        } finally {
            publishState();
        }
    }

    /**
     * Set the update period.
     *
     * @param period the period in milliseconds
     */
    @Command(type = CommandType.ACTION, description = "Set the update period")
    public void setUpdatePeriod(
            @Argument(name = "period", description = "The tick period (msecs)") int period
    ) {
        // Changes the "monitor-publish" task period, which is the tick value reported in the
        // published state.
        setTickPeriod(period);
        publishState();
    }

    // Set a switch state
    private void setSwitchOn(int sw, boolean on) throws UtilityException {
        // Rejects numbers outside 0 to NUM_SWITCHES-1 before indexing the two tables.
        if (sw < 0 || sw >= UTTestSwitches.NUM_SWITCHES) {
            throw new UtilityException("Invalid switch number: " + sw);
        }
        if (on) {
            // For example, SW_BFR_48V_PDU switches channel 2 on the device stored at
            // swDevices[DEVC_BFR].
            swDevices[devNums[sw]].switchOn(swNums[sw]);
        } else {
            swDevices[devNums[sw]].switchOff(swNums[sw]);
        }
    }

    // Open/close/set a valve as per the current state
    private void operateValve(int valveId) throws UtilityException {
        // Called with the lock held by every caller, so the state read here matches what the
        // caller just set.
        ValveState state = utTestState.getValveState(valveId);
        if (state == ValveState.OFFLINE || state == ValveState.TEMP) {
            return;
        }
        // SHUT always sends 0.0, whatever position is stored; in POSN with a stored position of
        // 0.4, 0.4 is sent.
        double position = state == ValveState.SHUT ? 0.0 : utTestState.getValvePosition(valveId);
        utControl.setValve(valveId, position);
    }

    // Update the switch, fan and valve states depending on whether or not they're offline
    private void updateState() {
        // The whole poll, including the publish, runs under the lock, so a command cannot change
        // states halfway through a pass.
        synchronized (utTestState) {
            boolean changed = false;
            // First, deal with the switches
            for (int sw = 0; sw < UTTestSwitches.NUM_PWR_SWITCHES; sw++) {
                // A null reading means the switch could not be read, and it maps to OFFLINE.
                Boolean st = swDevices[devNums[sw]].isSwitchOn(swNums[sw]);
                SwitchState ss = st == null ? SwitchState.OFFLINE : st ? SwitchState.ON : SwitchState.OFF;
                if (ss != utTestState.getSwitchState(sw)) { // State has changed
                    // OFFLINE never overwrites the base, so the last real reading survives an
                    // outage; any other reading becomes the new base.
                    if (ss != SwitchState.OFFLINE) {
                        utTestState.setSwitchBaseState(sw, ss);
                    }
                    utTestState.setSwitchState(sw, ss);
                    changed = true;
                }
            }

            // Then, sort out the fans
            for (int fan = 0; fan < UTTestFans.NUM_FANS; fan++) {
                int sw = UTTestFans.fanSwitchMap.get(fan);
                Boolean st = swDevices[devNums[sw]].isSwitchOn(swNums[sw]);
                // null gives OFFLINE, false gives OFF, and true restores the requested base; for
                // example, base SPEED with the switch read off gives OFF, and that OFF then
                // becomes the base.
                FanState fs = st == null ? FanState.OFFLINE : !st ? FanState.OFF : utTestState.getFanBaseState(fan);
                if (fs != utTestState.getFanState(fan)) { // State has changed
                    if (fs != FanState.OFFLINE) {
                        utTestState.setFanBaseState(fan, fs);
                    }
                    utTestState.setFanState(fan, fs);
                    FanPIControl ctrlr = fanControl[fan];
                    // Only the SPEED transition sends a command here, using the stored speed.
                    if (ctrlr != null && fs == FanState.SPEED) {
                        ctrlr.setSpeed(utTestState.getFanSpeed(fan));
                    }
                    changed = true;
                }
            }

            // Finally handle the valves
            for (int valve = 0; valve < UTTestValves.NUM_VALVES; valve++) {
                // All valves go OFFLINE together whenever the Maq20 device is offline; once it is
                // back, each returns to its base state.
                ValveState vs = !utControl.isOnline() ? ValveState.OFFLINE : utTestState.getValveBaseState(valve);
                if (vs != utTestState.getValveState(valve)) { // State has changed
                    utTestState.setValveState(valve, vs);
                    // A failure is logged so that one valve cannot stop the loop or abort the
                    // periodic task.
                    try {
                        operateValve(valve);
                    } catch (UtilityException e) {
                        LOG.log(Level.SEVERE, "Error operating valve {0}: {1}", new Object[]{valve, e});
                    }
                    changed = true;
                }
            }

            // Publishes only if some state changed, so a quiet poll sends nothing.
            if (changed) {
                publishState();
            }
        }
    }

    // Set the refresh period
    private void setTickPeriod(long period) {
        periodicTaskService.setPeriodicTaskPeriod("monitor-publish", Duration.ofMillis(period));
    }

    // Get the tick period
    private int getTickPeriod() {
        // Converts the task's Duration to whole milliseconds for the int tick field.
        return (int) periodicTaskService.getPeriodicTaskPeriod("monitor-publish").toMillis();
    }

    // Publish the state
    private void publishState() {
        // Every publish carries the current tick period alongside the states.
        utTestState.setTickMillis(getTickPeriod());
        publishSubsystemDataOnStatusBus(new KeyValueData("UTTestState", utTestState));
    }

    // Translate from a fan name to an ID
    private int getFanId(String name) throws UtilityException {
        // Unknown names throw, and the calling command's finally block still publishes.
        Integer id = UTTestFans.fanNameToId.get(name);
        if (id == null) {
            throw new UtilityException("Invalid fan name: " + name);
        }
        return id;
    }

    // Translate from a valve name to an ID
    private int getValveId(String name) throws UtilityException {
        // Same lookup as for fans, against the valve name map.
        Integer id = UTTestValves.valveNameToId.get(name);
        if (id == null) {
            throw new UtilityException("Invalid valve name: " + name);
        }
        return id;
    }

}
