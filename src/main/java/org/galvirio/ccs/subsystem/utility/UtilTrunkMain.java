/*
 * Manages the utility trunk's fans, VPC heaters and valves through one UtilTrunkState, which is
 * also the lock for all of them. Commands record a requested "base" state and apply it to the
 * hardware only when the actual state allows. Fans use their PI controllers and an optional
 * switch, heaters use switches, and valves use the MAQ20 device. A one-second poll reads the
 * switches and the MAQ20's online status and derives the actual states from them, adopting base
 * states when a device comes back. Commands always publish the state; the poll publishes only when
 * something changed or the monitor period changed.
 */
package org.galvirio.ccs.subsystem.utility;

import java.time.Duration;
import java.util.ArrayList;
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
import org.galvirio.ccs.subsystem.common.MonitorTaskControl;
import org.galvirio.ccs.subsystem.pathfinder.FanPIControl;
import org.galvirio.ccs.subsystem.pathfinder.data.VacuumException;
import org.galvirio.ccs.subsystem.utility.constants.FanState;
import org.galvirio.ccs.subsystem.utility.constants.HeaterState;
import org.galvirio.ccs.subsystem.utility.constants.MonitorControl;
import org.galvirio.ccs.subsystem.utility.constants.UtilTrunkFans;
import org.galvirio.ccs.subsystem.utility.constants.UtilTrunkHeaters;
import org.galvirio.ccs.subsystem.utility.constants.UtilTrunkSwitches;
import org.galvirio.ccs.subsystem.utility.constants.UtilTrunkValves;
import org.galvirio.ccs.subsystem.utility.constants.ValveState;
import org.galvirio.ccs.subsystem.utility.constants.VpcControlState;
import org.galvirio.ccs.subsystem.utility.data.UtilTrunkState;
import org.galvirio.ccs.subsystem.utility.data.UtilityException;

/**
 * The utility trunk agent: its fans (PI loops), VPC heaters (switched by the BFR relay board,
 * held at their delta temperatures by the VPC control in its TEMP state) and valves (MAQ20
 * outputs). Requested (base) and actual states are kept in one UtilTrunkState, which a
 * one-second poll of the switches updates and which is published as "UtilTrunkState".
 */
public class UtilTrunkMain extends Subsystem implements HasLifecycle {

    /** Switch id to switch device (BFR 0, 48 V PDU 1) and to the switch number on it. */
    private static final int[] devNums = new int[UtilTrunkSwitches.NUM_SWITCHES];
    private static final int[] swNums = new int[UtilTrunkSwitches.NUM_SWITCHES];
    static {
        // Each switch id resolves in two steps; for example, SW_PDU_MPC_FAN leads to
        // swDevices[DEVC_PDU_48V] with output number 4.
        devNums[UtilTrunkSwitches.SW_BFR_HEATER_1] = UtilTrunkSwitches.DEVC_BFR;
        swNums[UtilTrunkSwitches.SW_BFR_HEATER_1] = 0;
        devNums[UtilTrunkSwitches.SW_BFR_HEATER_2] = UtilTrunkSwitches.DEVC_BFR;
        swNums[UtilTrunkSwitches.SW_BFR_HEATER_2] = 1;
        devNums[UtilTrunkSwitches.SW_PDU_MPC_FAN] = UtilTrunkSwitches.DEVC_PDU_48V;
        swNums[UtilTrunkSwitches.SW_PDU_MPC_FAN] = 4;
    }
    /**
     * The names are indexed by device number and appear only in configuration error reports, so
     * their order must match the DEVC_ constants.
     */
    private static final String[] deviceNames = {"BFR", "48V PDU"};
    private static final Logger LOG = Logger.getLogger(UtilTrunkMain.class.getName());

    /**
     * This agent name appears in every configuration error postInit reports.
     */
    @LookupName
    String name;
    @LookupField(strategy = LookupField.Strategy.TREE)
    private AgentPropertiesService propertiesService;
    @LookupField(strategy = LookupField.Strategy.TREE)
    private AgentPeriodicTaskService periodicTaskService;
    @LookupField(strategy = LookupField.Strategy.CHILDREN)
    private final List<SwitchControl> swDeviceList = new ArrayList<>();
    @LookupField(strategy = LookupField.Strategy.CHILDREN)
    private final Map<String, FanPIControl> fanDeviceMap = new LinkedHashMap<>();
    @LookupField(strategy = LookupField.Strategy.CHILDREN)
    private VpcControlPT vpcControl;
    @LookupField(strategy = LookupField.Strategy.CHILDREN)
    private Maq20DevicePT maqDevice;

    /** Names of the fan controls, by fan id: UT 0, VPC 1, MPC 2. */
    private String utFan;
    private String vpcFan;
    private String mpcFan;

    /**
     * postInit fills this array by each device's own getSwitchDevice number. A device reporting a
     * number of NUM_DEVICES or more would overflow the array.
     */
    private final SwitchControl[] swDevices = new SwitchControl[UtilTrunkSwitches.NUM_DEVICES];
    private final FanPIControl[] fanControl = new FanPIControl[UtilTrunkFans.NUM_FANS];
    private final UtilTrunkState utState = new UtilTrunkState();
    /**
     * Created in build. It supplies the published tick period and the period-changed flag the poll
     * checks.
     */
    private MonitorTaskControl monitorControl;

    public UtilTrunkMain() {
        super("utiltrunk", AgentInfo.AgentType.WORKER);
    }

    @Override
    public void build() {
        monitorControl = MonitorTaskControl.createNode(this, MonitorControl.NODE_NAME);
        // This poll drives all actual-state tracking. Without it, offline devices would never
        // return to their base states.
        periodicTaskService.scheduleAgentPeriodicTask(new AgentPeriodicTask("utiltrunk-state", this::updateState)
                .withPeriod(Duration.ofMillis(1000)));
    }

    @Override
    public void postInit() {
        propertiesService.setAgentProperty("utilTrunkType", getClass().getCanonicalName());
        for (SwitchControl sd : swDeviceList) {
            // If two switch devices report the same number, the later one in the list replaces the
            // earlier.
            swDevices[sd.getSwitchDevice()] = sd;
        }
        for (int j = 0; j < swDevices.length; j++) {
            if (swDevices[j] == null) {
                ErrorUtils.reportConfigError(LOG, name, deviceNames[j], "has not been defined");
            }
        }
        // The array order must match the fan ids UT 0, VPC 1, MPC 2. A null name yields a null
        // control without looking up the map.
        String[] fanNames = {utFan, vpcFan, mpcFan};
        for (int fan = 0; fan < fanNames.length; fan++) {
            fanControl[fan] = fanNames[fan] == null ? null : fanDeviceMap.get(fanNames[fan]);
            if (fanControl[fan] == null) {
                ErrorUtils.reportConfigError(LOG, name, UtilTrunkFans.getName(fan), "not specified or not defined");
            }
        }
        if (vpcControl == null) {
            ErrorUtils.reportConfigError(LOG, name, "VpcControl", "has not been defined");
        }
        if (maqDevice == null) {
            ErrorUtils.reportConfigError(LOG, name, "Maq20DevicePT", "has not been defined");
        }
        for (int htr = 0; htr < UtilTrunkHeaters.NUM_HEATERS; htr++) {
            // The heater values are seeded from the VPC control's delta temperatures. This reads
            // the arrays VpcControlPT allocates in its init.
            utState.setHeaterValue(htr, vpcControl.getDeltaTemp(htr));
        }
    }

    @Override
    public void postStart() {
        LOG.info("Utility trunk subsystem started");
    }

    @Command(type = Command.CommandType.QUERY, description = "Get the full state")
    public UtilTrunkState getFullState() {
        synchronized (utState) {
            // The reported tick is the monitor publish period, not the one-second poll period.
            utState.setTickMillis(monitorControl.getPublishPeriod());
            return utState;
        }
    }

    @Command(type = Command.CommandType.QUERY, description = "Get list of fan names")
    public List<String> getFanNames() {
        return UtilTrunkFans.getNames();
    }

    @Command(type = Command.CommandType.QUERY, description = "Get list of heater names")
    public List<String> getHeaterNames() {
        return UtilTrunkHeaters.getNames();
    }

    @Command(type = Command.CommandType.QUERY, description = "Get list of valve names")
    public List<String> getValveNames() {
        return UtilTrunkValves.getNames();
    }

    @Command(type = Command.CommandType.ACTION, description = "Set a fan control state")
    public void setFanState(@Argument(description = "The fan name") String name,
                            @Argument(description = "The control state") FanState state) throws UtilityException, VacuumException {
        try {
            int fan = UtilTrunkFans.getId(name);
            // OFFLINE can never be requested because the poll derives it from an unreadable
            // switch. TEMP is allowed only for fans that have a temperature loop.
            if (state == FanState.OFFLINE || (state == FanState.TEMP && !UtilTrunkFans.hasTempState(fan))) {
                throw new UtilityException("Invalid " + name + " state: " + state);
            }
            synchronized (utState) {
                if (state == utState.getFanBaseState(fan)) {
                    // An unchanged request returns early, but the finally block still publishes.
                    return;
                }
                utState.setFanBaseState(fan, state);
                if (utState.getFanState(fan) == FanState.OFFLINE) {
                    // While the fan is offline, only the base state is stored. The poll adopts it
                    // once the fan's switch reads again.
                    return;
                }
                utState.setFanState(fan, state);
                FanPIControl ctrlr = fanControl[fan];
                if (state == FanState.TEMP) {
                    // The setpoint is set before the loop starts, and the stored speed is handed
                    // to startLoop.
                    ctrlr.setTemperature(utState.getDeltaTemp(fan));
                    ctrlr.startLoop(utState.getFanSpeed(fan));
                } else {
                    if (UtilTrunkFans.hasTempState(fan)) {
                        // Only fans with a temperature loop have a loop to stop.
                        ctrlr.stopLoop();
                    }
                    if (state == FanState.SPEED) {
                        ctrlr.setSpeed(utState.getFanSpeed(fan));
                    }
                }
                Integer sw = UtilTrunkFans.getSwitch(fan);
                if (sw != null) {
                    // A fan with its own switch stays powered for every state except OFF. Fans
                    // without a switch get null here and are not switched.
                    setSwitchOn(sw, state != FanState.OFF);
                }
            }
        } finally {
            // Publishing in finally means a rejected request or an early return still republishes
            // the current state.
            publishState();
        }
    }

    @Command(type = Command.CommandType.ACTION, description = "Set a fan speed")
    public void setFanSpeed(@Argument(description = "The fan name") String name,
                            @Argument(description = "The fan speed") double speed) throws UtilityException {
        try {
            int fan = UtilTrunkFans.getId(name);
            synchronized (utState) {
                // The speed is always stored. It reaches the controller now only in SPEED;
                // otherwise it is used when SPEED is later set or the loop is started.
                utState.setFanSpeed(fan, speed);
                if (utState.getFanState(fan) == FanState.SPEED) {
                    fanControl[fan].setSpeed(speed);
                }
            }
        } finally {
            publishState();
        }
    }

    @Command(type = Command.CommandType.ACTION, description = "Set a delta temperature")
    public void setFanDeltaTemp(@Argument(description = "The fan name") String name,
                                @Argument(description = "The delta temperature") double temp) throws UtilityException, VacuumException {
        try {
            int fan = UtilTrunkFans.getId(name);
            synchronized (utState) {
                // Like the speed, the delta temperature is stored unconditionally but sent to the
                // controller only while the fan runs in TEMP.
                utState.setDeltaTemp(fan, temp);
                if (utState.getFanState(fan) == FanState.TEMP) {
                    fanControl[fan].setTemperature(temp);
                }
            }
        } finally {
            publishState();
        }
    }

    @Command(type = Command.CommandType.ACTION, description = "Set the VPC control state")
    public void setVpcState(@Argument(description = "The control state") VpcControlState state) {
        try {
            synchronized (utState) {
                if (state == utState.getVpcState()) {
                    // A repeated request does not restart or stop the VPC loop again.
                    return;
                }
                utState.setVpcState(state);
                if (state == VpcControlState.TEMP) {
                    vpcControl.startLoop();
                } else {
                    vpcControl.stopLoop();
                }
                // The heaters follow at once: TEMP, or back to their requested states.
                for (int htr = 0; htr < UtilTrunkHeaters.NUM_HEATERS; htr++) {
                    // Heaters the poll has never read (null) or that are OFFLINE are skipped. For
                    // example, a heater with base OFF becomes TEMP and is switched on when VPC
                    // enters TEMP, then returns to OFF and is switched off when VPC leaves TEMP.
                    if (utState.getHeaterState(htr) != null && utState.getHeaterState(htr) != HeaterState.OFFLINE) {
                        utState.setHeaterState(htr, state == VpcControlState.TEMP ? HeaterState.TEMP : utState.getHeaterBaseState(htr));
                        operateHeater(htr);
                    }
                }
            }
        } finally {
            publishState();
        }
    }

    @Command(type = Command.CommandType.ACTION, description = "Set a heater control state")
    public void setHeaterState(@Argument(description = "The heater name") String name,
                               @Argument(description = "The control state") HeaterState state) throws UtilityException {
        try {
            int htr = UtilTrunkHeaters.getId(name);
            // TEMP is rejected because heaters enter it only through setVpcState.
            if (state == HeaterState.OFFLINE || state == HeaterState.TEMP) {
                throw new UtilityException("Invalid " + name + " state: " + state);
            }
            synchronized (utState) {
                if (state == utState.getHeaterBaseState(htr)) {
                    return;
                }
                utState.setHeaterBaseState(htr, state);
                HeaterState curr = utState.getHeaterState(htr);
                if (curr == HeaterState.OFFLINE || curr == HeaterState.TEMP) {
                    // While the heater is offline or held in TEMP, only the base state is kept.
                    // setVpcState restores it when VPC leaves TEMP.
                    return;
                }
                utState.setHeaterState(htr, state);
                operateHeater(htr);
            }
        } finally {
            publishState();
        }
    }

    @Command(type = Command.CommandType.ACTION, description = "Set a heater delta temperature")
    public void setHeaterValue(@Argument(description = "The heater name") String name,
                               @Argument(description = "The value") double value) throws UtilityException {
        try {
            int htr = UtilTrunkHeaters.getId(name);
            synchronized (utState) {
                utState.setHeaterValue(htr, value);
                // The value goes straight to the PI setpoint, so it applies even while the loop is
                // idle.
                vpcControl.setDeltaTemp(htr, value);
            }
        } finally {
            publishState();
        }
    }

    @Command(type = Command.CommandType.ACTION, description = "Set a valve control state")
    public void setValveState(@Argument(description = "The valve name") String name,
                              @Argument(description = "The control state") ValveState state) throws UtilityException {
        try {
            int valve = UtilTrunkValves.getId(name);
            // Valves accept neither OFFLINE nor TEMP as requests.
            if (state == ValveState.OFFLINE || state == ValveState.TEMP) {
                throw new UtilityException("Invalid " + name + " state: " + state);
            }
            synchronized (utState) {
                if (state == utState.getValveBaseState(valve)) {
                    return;
                }
                utState.setValveBaseState(valve, state);
                if (utState.getValveState(valve) == ValveState.OFFLINE) {
                    // While the MAQ20 is offline, only the base state is stored. The poll applies
                    // it when the device is online again.
                    return;
                }
                utState.setValveState(valve, state);
                operateValve(valve);
            }
        } finally {
            publishState();
        }
    }

    @Command(type = Command.CommandType.ACTION, description = "Set a valve position")
    public void setValvePosition(@Argument(description = "The valve name") String name,
                                 @Argument(description = "The valve position") double position) throws UtilityException {
        try {
            int valve = UtilTrunkValves.getId(name);
            synchronized (utState) {
                utState.setValvePosition(valve, position);
                // A position is written to the valve only in POSN; otherwise it is stored for
                // later use.
                if (utState.getValveState(valve) == ValveState.POSN) {
                    operateValve(valve);
                }
            }
        } finally {
            publishState();
        }
    }

    private void setSwitchOn(int sw, boolean on) {
        if (on) {
            // devNums picks the switch device and swNums picks the output on that device.
            swDevices[devNums[sw]].switchOn(swNums[sw]);
        } else {
            swDevices[devNums[sw]].switchOff(swNums[sw]);
        }
    }

    private Boolean isSwitchOn(int sw) {
        // A null result means the switch could not be read. The poll maps that to OFFLINE.
        return swDevices[devNums[sw]].isSwitchOn(swNums[sw]);
    }

    /** A heater in TEMP is switched on, the VPC loop holding its temperature. */
    private void operateHeater(int htr) {
        HeaterState state = utState.getHeaterState(htr);
        // A null or OFFLINE heater is left untouched. TEMP and ON switch the heater on, and OFF
        // switches it off.
        if (state != null && state != HeaterState.OFFLINE) {
            setSwitchOn(UtilTrunkHeaters.getSwitch(htr), state != HeaterState.OFF);
        }
    }

    private void operateValve(int valve) throws UtilityException {
        ValveState state = utState.getValveState(valve);
        if (state == ValveState.SHUT || state == ValveState.POSN) {
            // SHUT writes 0.0 and POSN writes the stored position. Any other state writes nothing.
            maqDevice.setValve(valve, state == ValveState.SHUT ? 0.0 : utState.getValvePosition(valve));
        }
    }

    private void updateState() {
        synchronized (utState) {
            // The publish flag starts from the period-changed flag, so a new publish period is
            // published even when no device changed.
            boolean changed = monitorControl.hasPeriodChanged();
            for (int fan = 0; fan < UtilTrunkFans.NUM_FANS; fan++) {
                Integer sw = UtilTrunkFans.getSwitch(fan);
                // A fan without a switch is treated as on, so its state always follows its base
                // state.
                Boolean on = sw == null ? Boolean.TRUE : isSwitchOn(sw);
                // For example, a switch reading false gives OFF, null gives OFFLINE, and true
                // gives the base state. A still-unset (null) base state then becomes OFF.
                FanState fs = on == null ? FanState.OFFLINE : !on ? FanState.OFF : utState.getFanBaseState(fan);
                fs = fs == null ? FanState.OFF : fs;
                if (fs != utState.getFanState(fan)) {
                    if (fs != FanState.OFFLINE) {
                        // Copying a read state into the base keeps the request in step with
                        // switching done elsewhere; for example, a fan turned off externally gets
                        // base OFF and is not switched back on.
                        utState.setFanBaseState(fan, fs);
                    }
                    utState.setFanState(fan, fs);
                    if (fs == FanState.SPEED) {
                        // SPEED is resent after a change, for instance when a fan comes back from
                        // OFFLINE.
                        fanControl[fan].setSpeed(utState.getFanSpeed(fan));
                    }
                    changed = true;
                }
            }
            for (int htr = 0; htr < UtilTrunkHeaters.NUM_HEATERS; htr++) {
                Boolean on = isSwitchOn(UtilTrunkHeaters.getSwitch(htr));
                HeaterState hs = on == null ? HeaterState.OFFLINE
                        : utState.getVpcState() == VpcControlState.TEMP ? HeaterState.TEMP : on ? HeaterState.ON : HeaterState.OFF;
                if (hs != utState.getHeaterState(htr)) {
                    if (hs != HeaterState.TEMP && hs != HeaterState.OFFLINE) {
                        // Only ON and OFF readings become the base state, so TEMP never becomes a
                        // requestable state.
                        utState.setHeaterBaseState(htr, hs);
                    }
                    utState.setHeaterState(htr, hs);
                    // The switch is driven again, so a heater that comes back while VPC is in TEMP
                    // is switched on.
                    operateHeater(htr);
                    changed = true;
                }
            }
            for (int valve = 0; valve < UtilTrunkValves.NUM_VALVES; valve++) {
                // A valve's actual state is simply its base state while the MAQ20 is online, and
                // OFFLINE otherwise.
                ValveState vs = maqDevice.isOnline() ? utState.getValveBaseState(valve) : ValveState.OFFLINE;
                if (vs != utState.getValveState(valve)) {
                    utState.setValveState(valve, vs);
                    try {
                        operateValve(valve);
                    } catch (UtilityException e) {
                        // A failed valve write is logged, and the poll goes on with the remaining
                        // valves.
                        LOG.log(Level.SEVERE, "Error operating valve {0}: {1}", new Object[]{valve, e});
                    }
                    changed = true;
                }
            }
            if (changed) {
                // Publishing happens inside the lock, so the published state matches this poll's
                // result.
                publishState();
            }
        }
    }

    private void publishState() {
        publishSubsystemDataOnStatusBus(new KeyValueData("UtilTrunkState", getFullState()));
    }
}
