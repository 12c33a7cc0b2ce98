package org.galvirio.ccs.subsystem.pathfinder;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.galvirio.ccs.Subsystem;
import org.galvirio.ccs.bus.data.AgentInfo;
import org.galvirio.ccs.bus.data.Alert;
import org.galvirio.ccs.bus.data.KeyValueData;
import org.galvirio.ccs.bus.data.Measurement;
import org.galvirio.ccs.bus.states.AlertState;
import org.galvirio.ccs.command.annotations.Argument;
import org.galvirio.ccs.command.annotations.Command.CommandType;
import org.galvirio.ccs.command.annotations.Command;
import org.galvirio.ccs.commons.annotations.ConfigurationParameter;
import org.galvirio.ccs.commons.annotations.LookupField;
import org.galvirio.ccs.commons.annotations.LookupName;
import org.galvirio.ccs.drivers.commons.DriverException;
import org.galvirio.ccs.drivers.twistorr.TwisTorr84;
import org.galvirio.ccs.framework.AgentPeriodicTask;
import org.galvirio.ccs.framework.HasLifecycle;
import org.galvirio.ccs.monitor.Channel;
import org.galvirio.ccs.monitor.Device;
import org.galvirio.ccs.services.AgentPeriodicTaskService;
import org.galvirio.ccs.services.AgentPropertiesService;
import org.galvirio.ccs.services.AgentStateService;
import org.galvirio.ccs.services.alert.AlertEvent;
import org.galvirio.ccs.services.alert.AlertListener;
import org.galvirio.ccs.services.alert.AlertService;
import org.galvirio.ccs.subsystem.common.ErrorUtils;
import org.galvirio.ccs.subsystem.common.MonitorTaskControl;
import org.galvirio.ccs.subsystem.common.devices.refrigeration.AVCCryoDevice;
import org.galvirio.ccs.subsystem.common.devices.turbopump.TwisTorr84Device;
import org.galvirio.ccs.subsystem.pathfinder.alerts.PathfinderAlerts;
import org.galvirio.ccs.subsystem.pathfinder.constants.DeviceState;
import org.galvirio.ccs.subsystem.pathfinder.constants.SwitchEnable;
import org.galvirio.ccs.subsystem.pathfinder.constants.TrimHeaterOpState;
import org.galvirio.ccs.subsystem.pathfinder.constants.UtilTrunkFans;
import org.galvirio.ccs.subsystem.pathfinder.constants.VacuumState;
import org.galvirio.ccs.subsystem.pathfinder.data.PathfinderAgentProperties;
import org.galvirio.ccs.subsystem.pathfinder.data.VacSysState;
import org.galvirio.ccs.subsystem.pathfinder.data.VacuumException;
import org.galvirio.ccs.subsystem.utility.constants.ConditionState;
import org.galvirio.ccs.subsystem.utility.constants.FanState;
import org.galvirio.ccs.subsystem.utility.constants.LatchState;
import org.galvirio.ccs.subsystem.utility.constants.PLCState;
import org.galvirio.ccs.subsystem.utility.constants.SwitchState;

/**
 * Agent for the PathFinder.
 *
 */
public class PathfinderSubsystem extends Subsystem implements HasLifecycle, AlertListener {

    @ConfigurationParameter(isFinal = true, category = "Vacuum")
    volatile private double pressTurboLow;

    @ConfigurationParameter(isFinal = true, category = "Vacuum")
    volatile private double pressForelineLow;
    @ConfigurationParameter(isFinal = true, category = "Vacuum")
    volatile private double pressDiffLow;
    @ConfigurationParameter(isFinal = true, category = "Vacuum")
    volatile private double pressDiffHigh;
    @ConfigurationParameter(category = "Vacuum")
    volatile private double pressIonOff;
    @ConfigurationParameter(category = "Vacuum")
    volatile private double pressIonEnable;
    @ConfigurationParameter(isFinal = true, category = "Vacuum")
    volatile private double pressVacuum;
    private static final double PRESS_ATMOS = 759.0;
    private static final double COMCAM_PRESS_HIGH = 20.0;
    private static final double TURBO_MAX = 81000.;
    /**
     * TURBO_LOW is 10% of TURBO_MAX (8100 / 81000) and TURBO_HIGH is 50% (40500 / 81000).
     */
    private static final double TURBO_LOW = 8100.;
    private static final double TURBO_HIGH = 40500.;

    private static final int MAX_PRESS_ERRORS = 2;
    /**
     * Zero means the turbo speed gets no held value: its first NaN is used as NaN.
     */
    private static final int MAX_SPEED_ERRORS = 0;
    private static final int DELAY_ION_OFF = 20000;

// Switch channel numbers; set all to 0, except where specified
    private static final int[] switchChannels = new int[5];

    static {
        switchChannels[2] = 0;
        switchChannels[4] = 3;
        switchChannels[3] = 2;
    }

    private final FanPIControl[] fanControl = new FanPIControl[1];

    private MonitorTaskControl monitorControl;

    private static final Map<TwisTorr84.PumpStatus, DeviceState> turboStateMap;

    private static final Map<Integer, PathfinderAlerts> alertMap;

//
// Reverse lookup from alert ID to PLC condition, for clearing latches
//
    private static final Map<String, Integer> revAlertMap;

    static {
        turboStateMap = new HashMap<>();
        turboStateMap.put(TwisTorr84.PumpStatus.STOP, DeviceState.STOPPED);
        turboStateMap.put(TwisTorr84.PumpStatus.WAIT_INTLK, DeviceState.WAITING);
        turboStateMap.put(TwisTorr84.PumpStatus.STARTING, DeviceState.STARTNG);
        turboStateMap.put(TwisTorr84.PumpStatus.NORMAL, DeviceState.NORMAL);
        turboStateMap.put(TwisTorr84.PumpStatus.BRAKING, DeviceState.BRAKING);
        turboStateMap.put(TwisTorr84.PumpStatus.FAIL, DeviceState.FAILED);
        turboStateMap.put(TwisTorr84.PumpStatus.AUTO_TUNING, DeviceState.AUTOTUN);

        alertMap = new HashMap<>();
        alertMap.put(4, PathfinderAlerts.HX_VACUUM_BAD);
        alertMap.put(5, PathfinderAlerts.HX_GATE_FORCED_SHUT);
        alertMap.put(6, PathfinderAlerts.HX_GATE_CANNOT_OPEN);
        alertMap.put(7, PathfinderAlerts.HX_TURBO_PUMP_BAD);

        // The reverse map from alert id to PLC condition lets onAlert find which latch to clear
        // when an alert is cleared. It works because each condition maps to a different alert.
        revAlertMap = new HashMap<>();
        for (int cond : alertMap.keySet()) {
            revAlertMap.put(alertMap.get(cond).getId(), cond);
        }
    }

    /**
     * Injected value of the name of this agent.
     */
    @LookupName
    private String name;

    /**
     * Injected periodic task service for updating state.
     */
    @LookupField(strategy = LookupField.Strategy.TREE)
    private AgentPeriodicTaskService periodicTaskService;

    /**
     * Injected subsystem
     */
    @LookupField(strategy = LookupField.Strategy.TOP)
    private Subsystem subsys;

    /**
     * Injected service for setting agent properties
     */
    @LookupField(strategy = LookupField.Strategy.TREE)
    private AgentPropertiesService agentPropertiesService;

    /**
     * Injected service for creating agent tasks.
     */
    @LookupField(strategy = LookupField.Strategy.TREE)
    private AgentPeriodicTaskService apts;

    /**
     * This is the service used for raising alarms.
     */
    @LookupField(strategy = LookupField.Strategy.TREE)
    private AlertService alertService;

    /**
     * This is the state service for the subsystem.
     */
    @LookupField(strategy = LookupField.Strategy.TREE)
    private AgentStateService ass;

    /**
     * Injected trim heater controllers.
     */
    @LookupField(strategy = LookupField.Strategy.DESCENDANTS)
    private Map<String, TrimHeaterControl> tempControlMap = new HashMap<>();

    /**
     * Injected Pluto (PLC) driver device.
     */
    @LookupField(strategy = LookupField.Strategy.DESCENDANTS)
    private VacPlutoDevice plutoDevc = null;

    /**
     * Injected PathFinder turbo pump driver device.
     */
    @LookupField(strategy = LookupField.Strategy.DESCENDANTS)
    private CryoTurboDevice pfTurboDevc;

    /**
     * Injected ion pump device.
     */
    @LookupField(strategy = LookupField.Strategy.DESCENDANTS)
    private IonPumpDevice ionPumpDevc;

    /**
     * Injected AVC cryo driver device.
     */
    @LookupField(strategy = LookupField.Strategy.DESCENDANTS)
    Map<String, AVCCryoDevice> avcMap = new HashMap<>();

    /**
     * Injected MKS driver device.
     */
    @LookupField(strategy = LookupField.Strategy.DESCENDANTS)
    Map<String, Mks9xxDevice> mksMap = new HashMap<>();

    /**
     * Injected MAQ20 driver device for controlling trim heaters.
     */
    @LookupField(strategy = LookupField.Strategy.DESCENDANTS)
    private Maq20DevicePF pfControl;

    /**
     * Map of injected pathfinder vacuum channels.
     */
    @LookupField(strategy = LookupField.Strategy.DESCENDANTS)
    private final Map<String, Channel> channelMap = new LinkedHashMap<>();

    /**
     * Injected fan control for the utility trunk.
     */
    private FanPIControl utFan;

    /**
     * Injected fan speed readback for the utility trunk.
     */
    private Channel utFanSpeed;

    /**
     * Cached fan speed readback channels.
     */
    private final Channel[] fanSpeedChans = new Channel[1];

    /**
     * Injected pressure sensor from PF device
     */
    private String pressChan1;

    /**
     * Injected turbo pump speed channel
     */
    private String turboSpeedChan;

    /**
     * Injected foreline pressure channel
     */
    private String forelinePressChan;

    /**
     * Injected turbo pump pressure channel
     */
    private String turboPressChan;

    /**
     * Injected cryo temperature channel
     */
    private String CryoTempChan;

    /**
     * Injected cold head1 temperature channel
     */
    private String Cold1TempChan;

    /**
     * Injected cold head2 temperature channel
     */
    private String Cold2TempChan;

    /**
     * Injected Ion pump voltage channel
     */
    private String IonPumpVoltageChan;

    /**
     * Injected list of vacuum pump switches
     */
    private List<Integer> switches;

//
// Logging and error handling stuff
//
    private static final Logger LOG = Logger.getLogger(PathfinderSubsystem.class.getName());

//
// Black box of Pathfinder status
//
    private final VacSysState vacState = new VacSysState();
    private Set<Integer> switchSet;
    private final Device[] switchDevices = new Device[5];

//
// Turbo pump pressure and speed sensors
//
    private Channel turboPressure;
    private Channel HXPressure;
    private Channel turboSpeed;
    private Channel forelinePressure;
    private Channel CryoTemp;
    private Channel Cold1Temp;
    private Channel Cold2Temp;

//
// Subsystem state
//
    private boolean running = true;
    private final Map<String, Integer> switchNameMap = new LinkedHashMap<>();
    private final Map<String, Boolean> activeAlertMap = new HashMap<>();
    private final Map<String, Boolean> activeAlarmMap = new HashMap<>();
    private long ionOverStartTime = 0;

//
// PLC response stuff
//
    private boolean plcActive = true;

    private volatile boolean alertResponseEnabled = true;
    private boolean monAlertEnabledVATShut = false;

//
// Alert info stuff
//
    private String last_alertStr;
    /**
     * Any value of the property that contains "true" turns this on.
     */
    private boolean useInfoAlerts = System.getProperty("org.galvirio.ccs.subsystem.pathfinderPowerInfoAlerts", "false").contains("true");

//
// Common sensor data settings
//
    static class SensorData {

        Channel channel;
        int maxErrors;
        int numErrors = 0;
        double value = 0.0;
        double goodValue = Double.NaN;

        private SensorData(Channel channel, int maxErrors) {
            this.channel = channel;
            this.maxErrors = maxErrors;
        }
    }

    private SensorData pfMainPr;
    private SensorData turboMainPr;
    private SensorData forelineMainPr;
    private SensorData pfTurboSp;

//
// Trim heater info
//
    static class TrimHeater {

        TrimHeaterControl tempCtrl;
        PathfinderPowerDevice powerDevc;
        int powerChan;
        boolean inited = false;

        TrimHeater(TrimHeaterControl tempCtrl, int powerChan) {
            this.tempCtrl = tempCtrl;
            this.powerChan = powerChan;
        }

        TrimHeater(TrimHeaterControl tempCtrl, PathfinderPowerDevice powerDevc, int powerChan) {
            this.tempCtrl = tempCtrl;
            this.powerDevc = powerDevc;
            this.powerChan = powerChan;
        }
    }

    private final TrimHeater[] trimHeaters = new TrimHeater[2];

    /**
     * Constructor.
     */
    public PathfinderSubsystem() {
        super("pathfinder", AgentInfo.AgentType.WORKER);
    }

    /**
     * Configure all references in this lifecycle instance.
     */
    @Override
    public void init() {
//
// Register possible alerts with the alert service
//
        alertService.registerAlert(PathfinderAlerts.VACUUM_PLC_NOT_ALIVE.getAlert());
        // Only conditions 0..7 are checked, and only those with an entry in alertMap (4 to 7) get
        // an alert registered.
        for (int cond = 0; cond < 8; ++cond) {
            PathfinderAlerts alert = alertMap.get(cond);
            if (alert != null) {
                alertService.registerAlert(alert.getAlert());
            }
        }
    }

    @Override
    public void postInit() {
        alertService.addListener(this);
//
// Set the type of this agent as an agent property
//
        agentPropertiesService.setAgentProperty(PathfinderAgentProperties.PATHFINDER_TYPE_AGENT_PROPERTY, PathfinderSubsystem.class.getCanonicalName());

//
// Trim heater check
//
        // Each trim heater sits at its power channel index in a two-element array, so that channel
        // must be 0 or 1.
        for (TrimHeaterControl ctrl : tempControlMap.values()) {
            int htr = ctrl.getPowerChannel();
            trimHeaters[htr] = new TrimHeater(ctrl, htr);
        }

//
// Switch list check
//
        if (switches != null) {
            switchSet = new HashSet<>(switches);
        } else {
            ErrorUtils.reportConfigError(LOG, name, "Switch list", "not specified");
        }

//
// Fan checks
//
        if (utFan == null) {
            ErrorUtils.reportConfigError(LOG, name, "utFan", "has not been specified");
        }
        fanControl[UtilTrunkFans.FAN_UT_ID] = utFan;

        if (utFanSpeed == null) {
            ErrorUtils.reportConfigError(LOG, name, "utFanSpeed", "has not been specified");
        }
        fanSpeedChans[UtilTrunkFans.FAN_UT_ID] = utFanSpeed;

//
// PLC device check
// Clear the latches and mark all conditions as unknown
//
        if (plutoDevc != null) {
            // Latches start CLEAR and conditions NO, so the first monitor tick that finds one
            // active counts it as a change.
            for (int cond : plutoDevc.getLatchIds()) {
                vacState.addLatch(cond);
                vacState.setLatch(cond, LatchState.CLEAR);
                LOG.info("Cleared latch cond  " + cond);
            }
            for (int cond : plutoDevc.getConditionIds()) {
                vacState.addCondition(cond);
                vacState.setCondition(cond, ConditionState.NO);
            }
        } else {
            ErrorUtils.reportConfigError(LOG, name, "Pluto device", "not specified");
        }
//
// PF device checks
//
        if (pfTurboDevc == null) {
            ErrorUtils.reportConfigError(LOG, name, "PF turbo pump device", "not specified");
        }

        if (ionPumpDevc == null) {
            ErrorUtils.reportConfigError(LOG, name, "Ion pump device", "not specified");
        }
//
// Set up the sensor channels
//
        if (forelinePressChan != null) {
            forelinePressure = channelMap.get(forelinePressChan);
        }
        forelineMainPr = new SensorData(forelinePressure, MAX_PRESS_ERRORS);
        if (turboPressChan != null) {
            turboPressure = channelMap.get(turboPressChan);
        }
        if (turboPressure == null) {
            ErrorUtils.reportConfigError(LOG, name, "Turbo pressure channel", "not specified or not defined");
        }
        turboMainPr = new SensorData(turboPressure, MAX_PRESS_ERRORS);
        if (pressChan1 != null) {
            HXPressure = channelMap.get(pressChan1);
        }
        if (HXPressure == null) {
            ErrorUtils.reportConfigError(LOG, name, "PF pressure channel", "not specified or not defined");
        }
        pfMainPr = new SensorData(HXPressure, MAX_PRESS_ERRORS);
        if (turboSpeedChan != null) {
            turboSpeed = channelMap.get(turboSpeedChan);
        }
        pfTurboSp = new SensorData(turboSpeed, MAX_SPEED_ERRORS);
        if (turboSpeed == null) {
            ErrorUtils.reportConfigError(LOG, name, "Turbo pump speed channel", "not specified or not defined");
        }
        if (pfControl == null) {
            ErrorUtils.reportConfigError(LOG, name, "Maq20DevicePF component", "has not been defined");
        }

//
// Assign the device controlling each switch
//
        List<Integer> ipChannels = ionPumpDevc.getChannelNumbers();
        LOG.info("ipChannel Names = " + ionPumpDevc.getChannelNames());
        LOG.info("ipChannel Numbers = " + ionPumpDevc.getChannelNumbers());

        // The explicit iterator is needed so that swIter.remove() can drop switch 2 while looping
        // over the set. The ion pump switch is kept only if the ion pump reports channel
        // switchChannels[2].
        for (Iterator<Integer> swIter = switchSet.iterator(); swIter.hasNext();) {
            int sw = swIter.next();
            switch (sw) {
                case 1: {
                    switchDevices[sw] = pfTurboDevc;   // turbo pump
                    break;
                }
                case 2:
                    switchDevices[sw] = ionPumpDevc;   // ion pump
                    if (!ipChannels.contains(switchChannels[sw])) {
                        swIter.remove();
                    }
                    break;
                case 3: {
                    switchDevices[sw] = plutoDevc;     // gate valve (PLC)
                    break;
                }
            }
        }

        // Every configured switch starts OFFLINE and disabled until the first updateSwitchState
        // sets it from readbacks.
        for (int sw : switchSet) {
            vacState.addSwitch(sw);
            vacState.setSwitchState(sw, SwitchState.OFFLINE);
            vacState.setSwitchEnable(sw, SwitchEnable.OFF);
        }
        // Only names of configured switches are exposed, so setNamedSwitchOn rejects the names of
        // switches that were removed.
        for (String swName : SwitchNames.NAME_MAP.keySet()) {
            int sw = SwitchNames.NAME_MAP.get(swName);
            if (switchSet.contains(sw)) {
                switchNameMap.put(swName, sw);
            }
        }
        LOG.info("Configured the status aggregator to listen to subsystems: "
                + System.getProperty("org.galvirio.ccs.subsystem.teststand", "ts") + " "
                + System.getProperty("org.galvirio.ccs.subsystem.rebps", "ccs-rebps") + " "
                + System.getProperty("org.galvirio.ccs.subsystem.pathfinder", "pathfinder"));

    }

    /**
     * Build all the status observable variables for the agent. These will go
     * into the Subsystem Status Bus.
     */
    @Override
    public void build() {
        monitorControl = MonitorTaskControl.createNode(this, "MonitorControl");
//
// Create update task
//

        AgentPeriodicTask pt = new AgentPeriodicTask("vacuum-state", () -> {
            updateVacuumState();
        }).withPeriod(Duration.ofMillis(1000));
        apts.scheduleAgentPeriodicTask(pt);
//
// Register the vacuum state
//
        ass.registerState(VacuumState.class, "ComCam Vacuum state", this);
        ass.updateAgentState(VacuumState.UNKNOWN);
//
// Mark all alerts as inactive
//
        for (PathfinderAlerts alert : PathfinderAlerts.values()) {
            // Every alert starts marked inactive. activeAlarmMap gets no such start, and
            // isAlarmRaised treats a missing entry as false.
            activeAlertMap.put(alert.getId(), false);
        }
    }
//
// Once started then we can announce our existence
//

    @Override
    public void postStart() {
        LOG.info("Pathfinder subsystem started");
    }

    /**
     * Sleep for specified amount of time using seconds with fractional part
     *
     * @param secs
     */
    public void Sleep(double secs) {

        if (secs <= 0.) {
            return;
        }
        try {
            // Seconds are converted to whole milliseconds by truncation, so 0.0015 s sleeps 1 ms.
            // An interrupt ends the sleep early and is only logged.
            Thread.sleep((int) (secs * 1000));
        } catch (InterruptedException ex) {
            LOG.log(Level.SEVERE, "Rude awakening!", ex);
        }

    }

    /**
     * Get the vacuum system state.
     *
     * @return
     */
    @Command(type = CommandType.QUERY, description = "Get the vacuum system state")
    public VacSysState getVacuumState() {
        // The tick is refreshed from the publish period on each query, so the state returned
        // reflects the current setting.
        vacState.setTickMillis(monitorControl.getPublishPeriod());
        return vacState;
    }

    /**
     * Get the map between switch names and switch numbers.
     *
     * @return The list of switch names
     * @throws VacuumException All checked exceptions must be VacuumException
     */
    @Command(type = CommandType.QUERY, description = "Get switch names")
    public List<String> getSwitchNames() throws VacuumException {
        return new ArrayList<>(switchNameMap.keySet());
    }

    /**
     * Turn a switch on/off.
     *
     * @param sw Number of switch
     * @param on Set on (otherwise set off)
     * @throws VacuumException All checked exceptions must be VacuumException
     */
    @Command(type = CommandType.ACTION, description = "Turn on/off a switch")
    public void setSwitchOn(@Argument(description = "The switch number") int sw, @Argument(description = "Whether to turn on") boolean on) throws VacuumException {
        // The state is published in the finally block, so a rejected switch number still
        // publishes.
        try {
            if (!switchSet.contains(sw)) {
                throw new VacuumException("Invalid switch number: " + sw);
            }
            setSwitch(sw, on);
        } finally {
            publishState();
        }
    }

    /**
     * Turn a named switch on/off.
     *
     * @param name Name of the switch
     * @param on Set on (otherwise set off)
     * @throws VacuumException All checked exceptions must be VacuumException
     */
    @Command(type = CommandType.ACTION, description = "Turn on/off a named switch")
    public void setNamedSwitchOn(@Argument(description = "The switch name") String name, @Argument(description = "Whether to turn on") boolean on) throws VacuumException {
        Integer sw = switchNameMap.get(name);
        try {
            if (sw == null) {
                throw new VacuumException("Invalid switch name: " + name);
            }
            setSwitch(sw, on);
        } finally {
            publishState();
        }
    }

    /**
     * Return the current on/off state of a named switch
     */
    @Command(type = CommandType.ACTION, description = "returns on/off state of a named switch")
    public boolean isNamedSwitchOn(@Argument(description = "The switch name") String name) throws VacuumException {

        Integer sw = switchNameMap.get(name);
        if (sw == null) {
            throw new VacuumException("Invalid switch name: " + name);
        }
        return isSwitchOn(sw);
    }

    /**
     * Do the busy work to turn a switch on/off.
     *
     * @param sw Number of switch
     * @param on Set on (otherwise set off)
     * @throws VacuumException If any checked exception is thrown during the
     * setting of the switch.
     */
    private void setSwitch(int sw, boolean on) throws VacuumException {
        SwitchState state = vacState.getSwitchState(sw);
        LOG.info("setSwitch called for sw = " + sw);
        if (state == SwitchState.OFFLINE) {
            LOG.info("Switch sw = " + sw + " is offline");
        }
        SwitchEnable enable = vacState.getSwitchEnable(sw);
        // Turning a switch on is refused, with only a log line, unless it is enabled or was on.
        // Turning it off is always passed to the device, even when the switch is offline.
        if (on && enable != SwitchEnable.ON && enable != SwitchEnable.WAS_ON) {
            LOG.info("enable = " + enable + " SwitchEnable.ON = " + SwitchEnable.ON + " SwitchEnable.WAS_ON = " + SwitchEnable.WAS_ON);
            return;
        }
        LOG.info("proceeding with setting switch sw = " + sw);
        Device swDevice = switchDevices[sw];
        try {
//
// TurboPump start/stop
//
            if (swDevice instanceof TwisTorr84Device) {
                if (on) {
                    ((TwisTorr84Device) swDevice).startTurboPump();
                } else {
                    ((TwisTorr84Device) swDevice).stopTurboPump();
                }
//
// Ion Pump on/off. Remember that real ion pumps have a slow startup process.
//
            } else if (swDevice == ionPumpDevc) {
                // Ion pump and PLC switches are addressed by their channel in switchChannels, not
                // by switch number.
                ionPumpDevc.setChannelOn(PathfinderSubsystem.switchChannels[sw], on);
            } else if (swDevice == plutoDevc) {
                LOG.info("sending request to PLC(plutoDevc) to set sw=" + sw + " to " + on);
                plutoDevc.setSwitchOn(PathfinderSubsystem.switchChannels[sw], on);
            } else {
                LOG.info("swDevice not identified for sw=" + sw);
            }

        } catch (DriverException e) {
            throw new VacuumException(e);
        }
    }

    /**
     * Returns true if a switch is on, false if off, or null if it could not be
     * determined.
     *
     * @param sw Number of switch
     * @return On/off, or null if there was a problem
     */
    private Boolean isSwitchOn(int sw) {
        // A switch with no assigned device reads as off, not null.
        Boolean value = false;
        Device swDevice = switchDevices[sw];
        if (swDevice instanceof TwisTorr84Device) {
            try {
                // Any turbo status other than STOPPED or BRAKING counts as on, including a status
                // missing from turboStateMap, which gives a null st. A driver error gives null,
                // which is recorded as OFFLINE.
                DeviceState st = turboStateMap.get(((TwisTorr84Device) swDevice).readTurboStatus());
                value = (st != DeviceState.STOPPED && st != DeviceState.BRAKING);
            } catch (DriverException e) {
                value = null;
            }
        } else if (swDevice == plutoDevc) {
            if (plutoDevc != null) {
                value = plutoDevc.isSwitchOn(PathfinderSubsystem.switchChannels[sw]);
            }
        } else if (swDevice == ionPumpDevc) {
            value = ionPumpDevc.isChannelOn(PathfinderSubsystem.switchChannels[sw]);
        }
        return value;
    }

    /**
     * Clear a PLC condition.
     *
     * @param cond The condition number
     * @throws VacuumException Thrown on failure to clear the condition
     */
    @Command(type = CommandType.ACTION, description = "Clear a condition")
    public void clearLatch(@Argument(description = "The condition number") int cond) throws VacuumException {
        try {
            plutoDevc.clearLatch(cond);
        } finally {
            publishState();
        }
    }

    /**
     * Read a sensor. Note that the provided data object is modified.
     *
     * @param data Sensor data object
     * @return True if the sensor can be read safely, false otherwise
     */
    private boolean readSensor(SensorData data) {
        Measurement meas = data.channel.getLastMeasurement();
        // A measurement with no timestamp has never been taken. This is the only case that returns
        // false, and it stops updateVacuumState from updating the switches on this tick.
        if (meas.getCCSTimestamp() == null) {
            return false;
        }
        data.value = meas.getValue();
        if (!Double.isNaN(data.value)) {
            data.goodValue = data.value;
            data.numErrors = 0;
        } else if (data.numErrors++ < data.maxErrors) {
            data.value = data.goodValue;
        }
        return true;
    }

    /**
     * Set the update interval.
     *
     * @param value New update interval, in ms
     */
    @Command(type = CommandType.ACTION, description = "Set the update interval")
    public void setUpdatePeriod(@Argument(description = "The tick period (ms)") int value) {
        setTickPeriod(value);
        vacState.setTickMillis(getTickPeriod());
        publishState();
    }

    /**
     * Sets the PF heater level.
     *
     * @param heaterId the heater id
     * @param level the current setting in mA. 4-20
     * @throws org.galvirio.ccs.subsystem.pathfinder.data.VacuumException
     */
    @Command(type = CommandType.ACTION, description = "Sets the heater level")
    public String setHeater(@Argument(description = "heater ID") int heaterId, @Argument(description = "heater level in mA (4-20)") double level) throws VacuumException {
        // The trim heater is turned OFF first, so its own control does not keep driving a level
        // that was set by hand.
        setTrimHeaterState(heaterId, TrimHeaterOpState.OFF);
        double hLevel = pfControl.setHeaterLevel(heaterId, level);
        vacState.setHeaterPower(heaterId, getHeaterPowerFraction(heaterId));
        return "Heater level set to " + hLevel;
    }

    /**
     * Sets the PF heater level fraction.
     *
     * @param heaterId the heater id
     * @param powerFraction 0.0-1.0
     * @return
     * @throws org.galvirio.ccs.subsystem.pathfinder.data.VacuumException
     */
    @Command(type = CommandType.ACTION, description = "Sets the heater power level fraction")
    public String setHeaterPowerFraction(@Argument(description = "heater ID") int heaterId, @Argument(description = "heater level fraction (0.0 to 1.0)") double powerFraction) throws VacuumException {
        setTrimHeaterState(heaterId, TrimHeaterOpState.OFF);
        pfControl.setHeaterPower(heaterId, powerFraction);
        vacState.setHeaterPower(heaterId, powerFraction);
        return "Heater level control current set to " + getHeaterLevel(heaterId);
    }

    /**
     * Sets the water valve open or close
     *
     * @param openValve
     * @throws org.galvirio.ccs.subsystem.pathfinder.data.VacuumException
     */
    @Command(type = CommandType.ACTION, description = "Sets the water valve open or close")
    public void setWaterValveOpen(@Argument(description = "true(open)/false(close)") boolean openValve) throws VacuumException {
        pfControl.setWaterValveOpen(openValve);

    }

    /**
     * Gets PF heater level fraction.
     *
     * @param heaterId the heater id
     */
    @Command(type = CommandType.ACTION, description = "Gets the heater level")
    public double getHeaterPowerFraction(@Argument(description = "heater ID") int heaterId) throws VacuumException {
        return pfControl.getHeaterPower(heaterId);
    }

    /**
     * Gets the PF heater control level.
     *
     * @param heaterId the heater id
     */
    @Command(type = CommandType.ACTION, description = "Gets the heater level")
    public double getHeaterLevel(@Argument(description = "heater ID") int heaterId) throws VacuumException {
        return pfControl.getHeaterLevel(heaterId);
    }

    /**
     * Set a trim heater operation state.
     *
     * @param htr Heater number
     * @param state New state to set
     * @return Success or hints on why the state could not be set
     * @throws VacuumException Thrown on failure to set the state.
     */
    @Command(type = CommandType.ACTION, description = "Set a trim heater operation state")
    public String setTrimHeaterState(int htr, TrimHeaterOpState state) throws VacuumException {
        TrimHeater heater = getTrimHeater(htr);
        String msg = "";
        // && binds tighter than ||: OFF is always allowed, but TEMP and POWER need the heater to
        // be inited by setTemperature or setPower first.
        if (state == TrimHeaterOpState.OFF || (state == TrimHeaterOpState.TEMP || state == TrimHeaterOpState.POWER) && heater.inited) {
            heater.tempCtrl.setOpState(state);
            vacState.setHeaterState(htr, state);
            msg = "state set";
        } else {
            msg = "heater needs to be inited to set this state";
        }
        publishState();
        return msg;
    }

    /**
     * Set a trim heater temperature setpoint.
     *
     * @param htr Heater number
     * @param temp Temperature setpoint
     * @throws VacuumException Thrown on failure to set the setpoint.
     */
    @Command(type = CommandType.ACTION, description = "Set a pathfinder temperature set point")
    public void setTemperature(int htr, double temp) throws VacuumException {
        TrimHeater heater = getTrimHeater(htr);
        heater.tempCtrl.setTemp(temp);
        vacState.setHeaterTemp(htr, temp);
        heater.inited = true;
        publishState();
    }

    /**
     * Set a pathfinder heater power fraction.
     *
     * @param htr Heater number (0 or 1)
     * @param power Power fraction in range [0,1]
     * @throws VacuumException Thrown on failure to set the power.
     */
    @Command(type = CommandType.ACTION, description = "Set a pathfinder heater power fraction")
    public void setPower(int htr, double power) throws VacuumException {
        TrimHeater heater = getTrimHeater(htr);
        heater.tempCtrl.setPower(power);
        vacState.setHeaterPower(htr, power);
        heater.inited = true;
        publishState();
    }

    /**
     * Gets Water valve control current (aka VTC)
     */
    @Command(type = CommandType.ACTION, description = "Gets the VTC control current")
    public double getWaterValveControlCurrent() throws VacuumException {
        return pfControl.getWaterValveControlCurrent();
    }

    /**
     * Monitor task. Update all the necessary settings/readings on the comcam
     * controller and report the ones which have changed.
     */
    private void updateVacuumState() {
        LOG.info("updateVacuumState called, running = " + running);
        if (!running) {
            return;
        }
        // The |= keeps the PLC, latch and condition checks running even after an earlier one
        // reports a change. The switches are updated only when every sensor has been read at least
        // once.
        boolean changed = monitorControl.hasPeriodChanged();
        changed |= updatePlcState();
        changed |= updateLatchState();
        changed |= updateCondState();
        if (readSensors()) {
            changed |= updateSwitchState();
        }

//
// Flag whether the MKS CC's are powered up
//
        for (String mksName : mksMap.keySet()) {
            Mks9xxDevice mks = mksMap.get(mksName);
            // Which gauge feeds which flag is decided by a "00" or "01" in the device name. A
            // driver error stores null for that flag.
            if (mksName.contains("00")) {
                try {
                    vacState.setPFCCstate(mks.isCCPowerOn());
                } catch (DriverException ex) {
                    vacState.setPFCCstate(null);
                }
            }
            if (mksName.contains("01")) {
                try {
                    vacState.setTURBOCCstate(mks.isCCPowerOn());
                } catch (DriverException ex) {
                    vacState.setTURBOCCstate(null);
                }
            }
        }

//
// Report the current state of all the fans.
//
        for (int fan = 0; fan < 1; ++fan) {
          synchronized (vacState) {
            FanState oldState = vacState.getFanState(fan);
            FanState state = oldState;
            // A new speed reading and base state are taken only while the fan is OFFLINE. Once it
            // leaves OFFLINE, setFanState and setFanSpeed drive it.
            if (oldState == FanState.OFFLINE) {
                Double speed = fanControl[fan].getSpeed();
//
// Dumb protection for null readbacks that can fubar passing them to vacState
//
                vacState.setFanSpeed(fan, (speed == null) ? 0.0 : Math.rint(1.e3 * speed) / 1.e3);
                state = (speed == null) ? FanState.OFFLINE : (speed > 0.0) ? FanState.SPEED : FanState.OFF;
                vacState.setFanBaseState(fan, state);
            }
            if (state != oldState) {
                vacState.setFanState(fan, state);
            }
          }
        }

//
// Report pressures and the overall state of the system.
// Switch 1 is the turbo pump, 2 the ion pump and 3 the gate valve.
//
        double forelinePr = forelineMainPr.value;
        LOG.info("forelinePressure = " + forelinePr);
        double turboPr = turboMainPr.value;
        LOG.info("turboPr = " + turboPr);
        double pfPr = pfMainPr.value;
        LOG.info("current pfPr = " + pfPr);
        VacuumState vState;
        // Order matters: each branch wins over the ones below it. Every state from VACUUM down to
        // TURBO_OFF also needs switch 3 enabled. A NaN pressure always gives UNKNOWN, and at
        // PRESS_ATMOS or above, with the gate disabled, the result is OFF.
        if (Double.isNaN(pfPr)) {
            vState = VacuumState.UNKNOWN;
        } else if (pfPr <= pressVacuum && vacState.getSwitchEnable(3) == SwitchEnable.ON) {
            vState = VacuumState.VACUUM;
        } else if (vacState.getSwitchState(2) == SwitchState.ON && vacState.getSwitchEnable(3) == SwitchEnable.ON) {
            vState = VacuumState.ION_ON;
        } else if (vacState.getSwitchEnable(2) == SwitchEnable.ON && vacState.getSwitchEnable(3) == SwitchEnable.ON) {
            vState = VacuumState.ION_OFF;
        } else if (vacState.getSwitchState(1) == SwitchState.ON && vacState.getSwitchEnable(3) == SwitchEnable.ON) {
            vState = VacuumState.TURBO_ON;
        } else if (vacState.getSwitchEnable(1) == SwitchEnable.ON && vacState.getSwitchEnable(3) == SwitchEnable.ON) {
            vState = VacuumState.TURBO_OFF;
        } else if (pfPr < PRESS_ATMOS) {
            vState = VacuumState.FORELINE;
        } else {
            vState = VacuumState.OFF;
        }
        // The agent state and vacState change only when the computed state differs, so a steady
        // state is not republished on every tick.
        if (vState != vacState.getVacuumState()) {
            vacState.setVacuumState(vState);
            ass.updateAgentState(vState);
            changed = true;
        }
        if (changed) {
            publishState();
        }
    }

    /**
     * Read various sensor values. Any error which is too serious to ignore
     * (according to the settings) results in the method returning false.
     *
     * @return true if readings are believable, false otherwise
     */
    private boolean readSensors() {
        boolean valid = true;
        // The non-short-circuit &= reads all four sensors on every tick, so each error count and
        // held value moves even when an earlier sensor has no data yet.
        valid &= readSensor(forelineMainPr);
        valid &= readSensor(turboMainPr);
        valid &= readSensor(pfMainPr);
        valid &= readSensor(pfTurboSp);
        return valid;
    }

    /**
     * Update latch states.
     *
     * @return true if any state has changed, false otherwise
     */
    private boolean updateLatchState() {
        boolean changed = false;
        for (int cond = 0; cond < 8; ++cond) {
            if (vacState.hasLatch(cond)) {
                Boolean active = plutoDevc.isLatchActive(cond);
                Boolean latched = plutoDevc.isLatchLatched(cond);
                // LATCHED wins over ACTIVE. If either readback is null the latch is OFFLINE.
                LatchState state = (active == null || latched == null) ? LatchState.OFFLINE
                        : latched ? LatchState.LATCHED
                                : active ? LatchState.ACTIVE : LatchState.CLEAR;
                LatchState oldState = vacState.getLatch(cond);
                if (state != oldState) {
                    vacState.setLatch(cond, state);
                    // alertMap is looked up by the same condition number as the latch, so only
                    // conditions 4 to 7 have an alert here.
                    PathfinderAlerts alert = alertMap.get(cond);
                    // An alert is raised on entering ACTIVE. It is lowered only when leaving
                    // ACTIVE for CLEAR or LATCHED, so moving to OFFLINE leaves it raised.
                    if (state == LatchState.ACTIVE) {
                        raiseAlert(alert, "Vacuum PLC error condition set");
                    } else if (state != LatchState.OFFLINE && oldState == LatchState.ACTIVE) {
                        lowerAlert(alert, "Vacuum PLC error condition cleared");
                    }
                    changed = true;
                }
            }
        }
        return changed;
    }

    /**
     * Update condtion states.
     *
     * @return true if any state has changed, false otherwise
     */
    private boolean updateCondState() {
        boolean changed = false;
        for (int cond = 0; cond < 16; ++cond) {
            Boolean active = plutoDevc.isConditionActive(cond);
            // A null readback from the PLC is recorded as OFF, which is different from NO.
            ConditionState state = (active == null) ? ConditionState.OFF
                    : active ? ConditionState.YES : ConditionState.NO;
            if (state != vacState.getCondition(cond)) {
                vacState.setCondition(cond, state);
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Updates the state of all switches.
     *
     * @return True if anything changed
     */
    private boolean updateSwitchState() {
        boolean changed = false;
        changed |= updateCryoGateValve();
        changed |= updateHXTurboPump();
        changed |= updateCryoIonPump();
        return changed;
    }

    /**
     * Update the state of a switch.
     *
     * @param sw Switch number
     * @param enable Whether the switch is allowed to be turned on
     * @param turnOff Whether the switch should be forced off
     * @param devState The current state of the device controlled by the switch
     * (null if not relevant)
     * @param alert The alert which must be raise (null if not relevant)
     * @return Whether anything has changed
     */
    private boolean updateSwitch(int sw, boolean enable, boolean turnOff, DeviceState devState, PathfinderAlerts alert) {
        boolean changed = false;
        SwitchState oldState = vacState.getSwitchState(sw);
        // The switch is commanded off only if it was recorded as ON. The alarm is raised only
        // after setSwitch returns without an exception.
        if (turnOff && oldState == SwitchState.ON) {
            try {
                setSwitch(sw, false);
                raiseAlarm(alert, "Switch was forced to open");
            } catch (VacuumException e) {
                LOG.log(Level.SEVERE, "Error setting switch: {0}", e);
            }
        }
        // The state is always taken from a fresh readback, not from what was just commanded. A
        // null readback is recorded as OFFLINE.
        Boolean isOn = isSwitchOn(sw);
        SwitchState state = (isOn != null ? (isOn ? SwitchState.ON : SwitchState.OFF) : SwitchState.OFFLINE);
        SwitchEnable enabled = (enable ? SwitchEnable.ON : SwitchEnable.OFF);
        if (state != oldState || enabled != vacState.getSwitchEnable(sw)) {
            vacState.setSwitchState(sw, state);
            vacState.setSwitchEnable(sw, enabled);
            changed = true;
            // The alarm is lowered only on a tick where the state or enable changed and the switch
            // is now enabled.
            if (enable && alert != null && isAlarmRaised(alert)) {
                lowerAlarm(alert, "Switch has become re-enabled");
            }
        }
        // Switches 2 and 3 pass a null devState, so their device state stays null.
        if (devState != vacState.getDeviceState(sw)) {
            vacState.setDeviceState(sw, devState);
            changed = true;
        }
        return changed;
    }

    /**
     * Update the status of the PLC and raise alarms if necessary.
     *
     * @return True if anything changed
     */
    private boolean updatePlcState() {
        boolean changed = false;
        // This local hides the field of the same name. The alarm is raised or lowered only on a
        // change of PLC state, not on every tick.
        Boolean plcActive = plutoDevc.isPLCActive();
        if (plcActive == null) {
            if (vacState.getPlcState() != PLCState.OFFLINE) {
                raiseAlarm(PathfinderAlerts.VACUUM_PLC_NOT_ALIVE, "Vacuum PLC is offline");
                vacState.setPlcState(PLCState.OFFLINE);
                changed = true;
            }
        } else if (!plcActive) {
            if (vacState.getPlcState() != PLCState.DEAD) {
                raiseAlarm(PathfinderAlerts.VACUUM_PLC_NOT_ALIVE, "Vacuum PLC has died");
                vacState.setPlcState(PLCState.DEAD);
                changed = true;
            }
        } else if (vacState.getPlcState() != PLCState.ALIVE) {
            lowerAlarm(PathfinderAlerts.VACUUM_PLC_NOT_ALIVE, "Vacuum PLC is alive");
            vacState.setPlcState(PLCState.ALIVE);
            changed = true;
        }
        return changed;
    }

//
// Alarm handling
//
    /**
     * Enables or disables the alert response.
     *
     * @param enable Enable if true
     */
    @Command(type = CommandType.ACTION, description = "Enable/disable alert response")
    public void enableAlertResponse(boolean enable) {
        this.alertResponseEnabled = enable;
    }

    /**
     * Return true if the alert response is enabled.
     *
     * @return true if enabled
     */
    @Command(type = CommandType.QUERY, description = "Get true/false if the alert response is enabled")
    public boolean isAlertResponseEnabled() {
        return alertResponseEnabled;
    }

    /**
     * Enables or disables the alert response VAT shutoff.
     *
     * @param enable Enable if true
     */
    @Command(type = CommandType.ACTION, description = "Enable/disable vacuum monitoring VAT shutting action")
    public void setMonAlertEnabledVATShut(boolean enable) {
        this.monAlertEnabledVATShut = enable;
    }

    /**
     * Return true if the alert response VAT shutoff is enabled.
     *
     * @return true if enabled
     */
    @Command(type = CommandType.QUERY, description = "Get true/false if the alert response is enabled")
    public boolean isMonAlertEnabledVATShut() {
        return monAlertEnabledVATShut;
    }

    /* 
     * Get the trim heater control for a selected heater.
     *
     */
    private TrimHeater getTrimHeater(int htr) throws VacuumException {
        if (htr < 0 || htr >= trimHeaters.length || trimHeaters[htr] == null) {
            throw new VacuumException("Invalid heater number: " + htr);
        }
        return trimHeaters[htr];
    }

    /**
     * Raise an alert.
     *
     * @param alert Alert to raise
     * @param cond Description of condition raising the alert
     */
    private void raiseAlert(PathfinderAlerts alert, String cond) {
        alertService.raiseAlert(alert.getAlert(), AlertState.ALARM, cond);
        activeAlertMap.put(alert.getId(), true);
    }

    /**
     * Lower an alert.
     *
     * @param alert Alert to lower
     * @param cond Description of condition lowering the alert
     */
    private void lowerAlert(PathfinderAlerts alert, String cond) {
        alertService.raiseAlert(alert.getAlert(), AlertState.NOMINAL, cond);
        activeAlertMap.put(alert.getId(), false);
    }

    @Override
    public void onAlert(AlertEvent event) {
        if (event.getType() == AlertEvent.AlertEventType.ALERT_RAISED && isAlertResponseEnabled()) {
            Alert raisedAlert = event.getAlert();
            String alertId = raisedAlert.getAlertId();
//
// Shut down, or turn down, subsystems when alarms are raised
//
            if (alertId.equals(PathfinderAlerts.PRESSURE_TOO_HIGH.getAlert().getAlertId()) && event.getLevel() == AlertState.ALARM) {
                // This only sets the flag. updateCryoGateValve reads it on each tick to force the
                // gate valve closed, and it stays set until it is cleared by command.
                setMonAlertEnabledVATShut(true);
                LOG.info("Shutting the vacuum valve!");
            }
            if ((alertId.equals(PathfinderAlerts.LOAD_RTD_OVERTEMP.getAlert().getAlertId())
                    || alertId.equals(PathfinderAlerts.TEMP_MAX_TOO_HIGH.getAlert().getAlertId()))
                    && event.getLevel() == AlertState.ALARM) {
                // Both heaters are set twice whatever the outcome of the first attempt. A failure
                // on one heater does not stop the other.
                for (int itry = 0; itry < 2; itry++) {
                    try {
                        // 4.0 mA is the bottom of the 4-20 mA range that setHeater takes.
                        // setHeater also switches the trim heater state to OFF first.
                        setHeater(0, 4.0);
                    } catch (VacuumException ve) {
                        LOG.log(Level.SEVERE, "Failed to turn off heater1 -- manual intervention needed{0}try={1}", new Object[]{ve, itry});
                    }

                    try {
                        setHeater(1, 4.0);
                    } catch (VacuumException ve) {
                        LOG.log(Level.SEVERE, "Failed to turn off heater2 -- manual intervention needed{0}try={1}", new Object[]{ve, itry});
                    }

                }
                LOG.info("Set SCR heaters to their minimum setting!");
            }
        }

        // Raised alerts are handled above. When alerts are cleared, the PLC latch for each
        // condition in revAlertMap is cleared too. Ids with no mapping are skipped.
        if (event.getType() != AlertEvent.AlertEventType.ALERT_CLEARED) {
            return;
        }
        for (String id : event.getClearedIds()) {
            Integer cond = revAlertMap.get(id);
            if (cond != null) {
                try {
                    clearLatch(cond);
                } catch (VacuumException e) {
                    LOG.log(Level.SEVERE, "Error clearing latched PLC condition ({0}): {1}", new Object[]{cond, e});
                }
            }
        }
    }

    /**
     * Raise an alarm.
     *
     * @param alert Alarm alert to raise
     * @param cond Description of condition raising the alarm
     */
    private void raiseAlarm(PathfinderAlerts alert, String cond) {
        // Alarms are tracked apart from alerts: raiseAlarm and lowerAlarm update activeAlarmMap,
        // while raiseAlert and lowerAlert update activeAlertMap.
        alertService.raiseAlert(alert.getAlert(), AlertState.ALARM, cond);
        activeAlarmMap.put(alert.getId(), true);
    }

    /**
     * Lower an alarm.
     *
     * @param alert Alarm alert to lower
     * @param cond Description of condition lowering the alarm
     */
    private void lowerAlarm(PathfinderAlerts alert, String cond) {
        // Lowering goes through raiseAlert with NOMINAL severity. There is no separate clear call
        // here.
        alertService.raiseAlert(alert.getAlert(), AlertState.NOMINAL, cond);
        activeAlarmMap.put(alert.getId(), false);
    }

    /**
     * Determine whether an alert has been raised.
     *
     * @param alert Alert to check
     * @return True if the specified alert has been raised
     */
    private boolean isAlarmRaised(PathfinderAlerts alert) {
        // This compares against Boolean.TRUE by identity. Autoboxed true is that same instance,
        // and an alert never raised or lowered has no entry, so it reads as false.
        return activeAlarmMap.get(alert.getId()) == Boolean.TRUE;
    }

    /**
     * Update the state of the cryo gate valve (switch 3).
     */
    private boolean updateCryoGateValve() {
        boolean enable = true;
        boolean turnOff = false;
        double forelinePr = forelineMainPr.value;
        double turboSp = pfTurboSp.value;
        double pfPr = pfMainPr.value;
        boolean lowVacuum = false;
        boolean anySensorValid = false;
        if (!Double.isNaN(forelinePr)) {
            lowVacuum |= forelinePr < pressForelineLow;
            anySensorValid = true;
        }
        if (!Double.isNaN(turboSp)) {
            lowVacuum |= turboSp < TURBO_LOW;
            anySensorValid = true;
        }
//
// Base gate valve enable on low vacuum
//
        enable &= lowVacuum;
        // With no valid foreline or speed reading, turnOff stays false. lowVacuum is then also
        // false, so the !lowVacuum passed below still forces the valve off if it was on.
        if (anySensorValid) {
            turnOff = !lowVacuum;
        }

//
// but if low vacuum conditions prevail then vacuum is enable  if PF pressure high or turbo speed high (comcam to atmosphere)
//
        if (!Double.isNaN(pfPr)) {
            // A NaN turbo speed makes "turboSp > TURBO_HIGH" false, so in that case only the
            // PathFinder pressure above COMCAM_PRESS_HIGH can keep the enable.
            boolean pfHigh = pfPr > COMCAM_PRESS_HIGH
                    || turboSp > TURBO_HIGH;
            enable &= pfHigh;
        }
//
// Lastly check for the monitor alert decision (which does its own overriding)
//
        // The forced closing is passed to updateSwitch, which commands the PLC if the valve is on.
        boolean forcedVATclosing = turnOff || isMonAlertEnabledVATShut();
        return updateSwitch(3, enable, forcedVATclosing || !lowVacuum, null, PathfinderAlerts.HX_GATE_CLOSED);
    }

    /*
     * Update state of HX turbo (switch 1).
     */
    private boolean updateHXTurboPump() {
        boolean enable = false;
        boolean turnOff = false;
        double pfPr = pfMainPr.value;
        double turboSp = pfTurboSp.value;
        double forelinePr = forelineMainPr.value;

        LOG.fine("pfPr = " + pfPr + " forelinePr = " + forelinePr + " turboSp = " + turboSp);

        // The turbo is enabled only when both foreline pressure and speed are valid. Otherwise
        // enable is false, and !enable forces the pump off if it is on.
        if (!(Double.isNaN(forelinePr) || Double.isNaN(turboSp))) {
            enable = forelinePr < pressForelineLow
                    || turboSp < TURBO_LOW;
            LOG.fine("turbo enable = " + enable + " pfPr = " + pfPr + " pressTurboLow =" + pressTurboLow);

        }
        if (!Double.isNaN(forelinePr)) {
            turnOff = !enable;
        }
        return updateSwitch(1, enable, !enable, pfTurboDevc.getDeviceState(), PathfinderAlerts.HX_TURBO_PUMP_STOPPED);
    }

    /**
     * Check ion pump state (switch 2) and shut off if pressures too high.
     */
    private boolean updateCryoIonPump() {
        boolean changed = false;
        boolean enable = false;
        boolean turnOff = false;
        if (!Double.isNaN(pfMainPr.value)) {
            enable = pfMainPr.value < pressIonEnable;
            if (pfMainPr.value >= pressIonOff) {
                // Zero is the marker for "not over the limit". The first tick at or above
                // pressIonOff only records the time. The pump is forced off on a later tick once
                // 20000 ms have passed, so with the 1000 ms task period that is about the
                // twentieth tick after the first over-limit reading.
                if (ionOverStartTime == 0) {
                    ionOverStartTime = System.currentTimeMillis();
                } else {
                    turnOff = System.currentTimeMillis() - ionOverStartTime >= DELAY_ION_OFF;
                }
            } else {
                // Any reading below pressIonOff restarts the 20 s wait from the beginning.
                ionOverStartTime = 0;
            }
        } else {
            // Without a valid PathFinder pressure the ion pump is forced off at once and is not
            // enabled.
            turnOff = true;
        }
        changed |= updateSwitch(2, enable, turnOff, null, PathfinderAlerts.HX_ION_PUMPS_STOPPED);
        return changed;
    }

    /**
     * Publish state on the status bus.
     */
    private void publishState() {
        subsys.publishSubsystemDataOnStatusBus(new KeyValueData("PathFinderState", getVacuumState()));
    }

    /**
     * Set the state publishing period.
     *
     * @param period Tick period, in ms
     */
    private void setTickPeriod(long period) {
        // This changes the period of the "monitor-publish" task, not the 1000 ms "vacuum-state"
        // task that runs updateVacuumState.
        apts.setPeriodicTaskPeriod("monitor-publish", Duration.ofMillis(period));
    }

    /**
     * Get the update interval
     *
     * @return The tick period, in ms
     */
    private int getTickPeriod() {
        // The period in milliseconds is narrowed to int for the vacState tick field.
        return (int) apts.getPeriodicTaskPeriod("monitor-publish").toMillis();
    }

    /**
     * Set a fan control state.
     *
     * @param name Fan to set
     * @param state State to set
     * @throws VacuumException If the specified state is invalid
     */
    @Command(type = CommandType.ACTION, description = "Set a fan control state")
    public void setFanState(@Argument(description = "The fan name") String name, @Argument(description = "The control state") FanState state) throws VacuumException {
        try {
            int fanId = UtilTrunkFans.getId(name);
            // OFFLINE can never be requested, and TEMP only for a fan that has a temperature
            // state.
            if (state == FanState.OFFLINE || (state == FanState.TEMP && !UtilTrunkFans.hasTempState(fanId))) {
                throw new VacuumException("Invalid " + name + " state: " + state);
            }
            // Locking on vacState keeps the base state, state and controller command consistent
            // with a concurrent setFanSpeed.
            synchronized (vacState) {
                if (state == vacState.getFanBaseState(fanId)) {
                    return;
                }
                vacState.setFanBaseState(fanId, state);
                // For an offline fan only the base state is kept, to be applied later; the
                // controller is not touched.
                if (vacState.getFanState(fanId) == FanState.OFFLINE) {
                    return;
                }
                vacState.setFanState(fanId, state);
                FanPIControl ctrlr = fanControl[fanId];
                if (state == FanState.TEMP) {
                    ctrlr.setTemperature(vacState.getDeltaTemp(fanId));
                    ctrlr.startLoop(vacState.getFanSpeed(fanId));
                } else {
                    if (UtilTrunkFans.hasTempState(fanId)) {
                        ctrlr.stopLoop();
                    }
                    ctrlr.setSpeed((state == FanState.SPEED) ? vacState.getFanSpeed(fanId) : 0.0);
                }
            }
        } finally {
            publishState();
        }
    }

    /**
     * Set a fan speed.
     *
     * @param name Fan to set
     * @param speed The fan speed, in percent nominal
     * @throws VacuumException If the speed is invalid
     */
    @Command(type = CommandType.ACTION, description = "Set a fan speed")
    public void setFanSpeed(@Argument(description = "The fan name") String name, @Argument(description = "The fan speed") double speed) throws VacuumException {
        LOG.info("SetFanSpeed called with speed = " + speed);
        try {
            int fanId = UtilTrunkFans.getId(name);
            LOG.info("SetFanSpeed called with fanId = " + fanId);
            synchronized (vacState) {
                vacState.setFanSpeed(fanId, speed);
                LOG.info("SetFanSpeed checking fanState. State = " + vacState.getFanState(fanId));
                // The new speed is always stored, but it is sent to the controller only while the
                // fan is in SPEED state.
                if (vacState.getFanState(fanId) == FanState.SPEED) {
                    LOG.info("SetFanSpeed calling setspeed");
                    fanControl[fanId].setSpeed(speed);
                }
            }
        } finally {
            publishState();
        }
    }

    /**
     * Set the temperature difference that a fan's loop keeps.
     *
     * @param name Fan to set
     * @param temp The temperature difference
     * @throws VacuumException If the fan name is invalid
     */
    @Command(type = CommandType.ACTION, description = "Set a fan loop temperature difference")
    public void setFanDeltaTemp(@Argument(description = "The fan name") String name, @Argument(description = "The temperature difference") double temp) throws VacuumException {
        try {
            int fanId = UtilTrunkFans.getId(name);
            synchronized (vacState) {
                vacState.setDeltaTemp(fanId, temp);
                if (vacState.getFanState(fanId) == FanState.TEMP) {
                    fanControl[fanId].setTemperature(temp);
                }
            }
        } finally {
            publishState();
        }
    }

//
// Commands
    /**
     * Get the full vacuum system state.
     *
     * @return The vacuum system state
     */
    @Command(type = CommandType.QUERY, description = "Get the full state")
    public VacSysState getFullState() {
        vacState.setTickMillis(monitorControl.getPublishPeriod());
        return vacState;
    }

    /**
     * Get list of fan names.
     *
     * @return The list of fan names
     */
    @Command(type = CommandType.QUERY, description = "Get list of fan names")
    public List<String> getFanNames() {
        return UtilTrunkFans.getNames();
    }

}
