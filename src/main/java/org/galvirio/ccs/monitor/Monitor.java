package org.galvirio.ccs.monitor;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.galvirio.ccs.Agent;
import org.galvirio.ccs.bus.data.Alert;
import org.galvirio.ccs.bus.data.DataProviderInfo;
import org.galvirio.ccs.bus.data.KeyValueDataList;
import org.galvirio.ccs.bus.messages.StatusSubsystemData;
import org.galvirio.ccs.bus.states.AlertState;
import org.galvirio.ccs.command.annotations.Command;
import org.galvirio.ccs.commons.annotations.ConfigurationParameter;
import org.galvirio.ccs.commons.annotations.ConfigurationParameterChanger;
import org.galvirio.ccs.commons.annotations.LookupField;
import org.galvirio.ccs.description.ComponentLookup;
import org.galvirio.ccs.description.ComponentNode;
import org.galvirio.ccs.framework.AgentPeriodicTask;
import org.galvirio.ccs.framework.ClearAlertHandler;
import org.galvirio.ccs.framework.HasLifecycle;
import org.galvirio.ccs.services.AgentPeriodicTaskService;
import org.galvirio.ccs.services.DataProviderDictionaryService;
import org.galvirio.ccs.services.alert.AlertService;
import org.galvirio.ccs.utilities.logging.Logger;
import org.galvirio.ccs.utilities.taitime.CCSTimeStamp;

/**
 * Monitors the {@link Device}s and {@link Channel}s of its agent's tree. When the agent
 * initializes, it checks each device ({@code initDevice}), its controls and its channels; when
 * it starts, it connects the devices. Then three periodic tasks run: {@code monitor-update}
 * reads the channels of the devices online, then the derived channels, and checks their limits;
 * {@code monitor-publish} publishes the values on the status bus (a {@link KeyValueDataList}
 * keyed by channel path); {@code monitor-check} connects again the devices that are offline.
 * <p>
 * An alarm whose state changes calls the {@link AlarmHandler} of the tree, if there is one and
 * the alarm has an event parameter; unless the handler takes the event, the monitor raises the
 * alarm's alert (its id being the alarm's name) at the alarm's severity. The channels are
 * described in the agent's data dictionary.
 */
public class Monitor implements HasLifecycle {

    /** Told of alarm state changes; it may clear the alerts the monitor raised for them. */
    public interface AlarmHandler extends ClearAlertHandler {

        /**
         * An alarm changed state: {@code event} is one of the {@code Alarm.EVENT_*} codes,
         * {@code parm} the alarm's event parameter. Returns true when it handled the event, so the
         * monitor raises no alert for it.
         */
        boolean processAlarm(int event, int parm, String cause, String alarmName);

        @Override
        default ClearAlertCode canClearAlert(Alert alert, AlertState alertState) {
            return ClearAlertCode.CLEAR_ALERT;
        }

        /** The alarm of the handler's monitor with that event parameter, or null. */
        default Alarm getAlarmById(int parm) {
            Monitor m;
            synchronized (HANDLERS) {
                m = HANDLERS.get(this);
            }
            return m == null ? null : m.getAlarmById(parm);
        }
    }

    /** An alarm, driven by the limits of one or more channels; its state is the worst of them. */
    public static final class Alarm {

        static final int GOOD = 0, WARNING = 1, ALARM = 2;

        /** Entering alarm. */
        public static final int EVENT_TRIP = 0;
        /** From alarm back to warning. */
        public static final int EVENT_ALARM_TO_WARNING = 1;
        /** From good to warning. */
        public static final int EVENT_WARNING = 2;
        /** Back to good. */
        public static final int EVENT_RESET = 3;

        private final Monitor mon;
        private final String name;
        private final int parm;
        private final Alert alert;
        private int state = GOOD;
        private int newState = GOOD;
        private String cause = "";

        Alarm(Monitor mon, String name, int parm) {
            this.mon = mon;
            this.name = name;
            this.parm = parm;
            this.alert = new Alert(name, "Monitor alarm " + name);
        }

        public String getName() {
            return name;
        }

        public int getParm() {
            return parm;
        }

        public Alert getAlert() {
            return alert;
        }

        /** The severity of the alarm now. */
        public synchronized AlertState getAlertState() {
            return state == ALARM ? AlertState.ALARM : state == WARNING ? AlertState.WARNING : AlertState.NOMINAL;
        }

        /** Forgets the alarm's state: if its condition holds at the next update, it trips again. */
        public synchronized void clearState() {
            state = GOOD;
            newState = GOOD;
        }

        synchronized void update(int s, String why) {
            if (s >= newState) {
                newState = s;
                cause = why;
            }
        }

        void setState() {
            int event;
            String why;
            synchronized (this) {
                int s = newState;
                why = cause;
                newState = GOOD;
                if (s == state) {
                    return;
                }
                event = s == ALARM ? EVENT_TRIP : s == WARNING ? (state == ALARM ? EVENT_ALARM_TO_WARNING : EVENT_WARNING) : EVENT_RESET;
                state = s;
            }
            mon.alarmEvent(this, event, why);
        }
    }

    private static final Map<AlarmHandler, Monitor> HANDLERS = new WeakHashMap<>();
    private static final Logger LOG = Logger.getLogger("org.galvirio.ccs.monitor");

    @LookupField(strategy = LookupField.Strategy.TOP)
    private Agent agent;
    @LookupField(strategy = LookupField.Strategy.TREE)
    private AgentPeriodicTaskService periodicTaskService;
    @LookupField(strategy = LookupField.Strategy.TREE)
    private AlertService alertService;
    @LookupField(strategy = LookupField.Strategy.TREE)
    private DataProviderDictionaryService dictionaryService;
    @LookupField(strategy = LookupField.Strategy.TREE)
    private AlarmHandler alarmHandler;

    @ConfigurationParameter(category = "Monitor", units = "ms", description = "Period of the channel readings")
    private volatile long updatePeriod = 1000;
    @ConfigurationParameter(category = "Monitor", units = "ms", description = "Period of the publication of the values")
    private volatile long publishPeriod = 10000;
    @ConfigurationParameter(category = "Monitor", units = "ms", description = "Period of the reconnection of offline devices")
    private volatile long checkPeriod = 10000;

    private final List<Device> devices = new ArrayList<>();
    private final List<Channel> channels = new ArrayList<>();
    private final Map<String, Alarm> alarms = new LinkedHashMap<>();

    Logger getLogger() {
        return LOG;
    }

    @Override
    public void init() {
        ComponentLookup lookup = agent.getComponentLookup();
        ComponentNode top = lookup.getTopComponentNode();
        devices.addAll(lookup.listDescendants(top, Device.class));
        if (alarmHandler != null) {
            synchronized (HANDLERS) {
                HANDLERS.put(alarmHandler, this);
            }
        }
        for (Device d : devices) {
            d.configure(this);
            for (Control c : lookup.listDescendants(lookup.getComponentNodeForObject(d), Control.class)) {
                if (deviceOf(lookup, c) == d) {
                    c.configure(this, d);
                }
            }
        }
        List<Channel> derived = new ArrayList<>();
        for (Channel ch : lookup.listDescendants(top, Channel.class)) {
            (ch instanceof DerivedChannel ? derived : channels).add(ch);
        }
        channels.addAll(derived);
        int id = 0;
        for (Channel ch : channels) {
            Device d = ch instanceof DerivedChannel ? null : deviceOf(lookup, ch);
            if (d == null && !(ch instanceof DerivedChannel)) {
                LOG.error("Channel " + ch.getPath() + " is not below a device: not monitored");
                continue;
            }
            ch.configure(this, id++, d);
            if (ch.isValid()) {
                describe(ch);
            }
        }
        for (Alarm a : alarms.values()) {
            ClearAlertHandler h = a.getParm() >= 0 && alarmHandler != null ? alarmHandler
                    : (alert, state) -> a.getAlertState() == AlertState.NOMINAL ? ClearAlertHandler.ClearAlertCode.CLEAR_ALERT
                    : ClearAlertHandler.ClearAlertCode.DONT_CLEAR_ALERT;
            alertService.registerAlert(a.getAlert(), h);
        }
        periodicTaskService.scheduleAgentPeriodicTask(new AgentPeriodicTask("monitor-update", this::update)
                .withPeriod(Duration.ofMillis(updatePeriod)));
        periodicTaskService.scheduleAgentPeriodicTask(new AgentPeriodicTask("monitor-publish", this::publish)
                .withPeriod(Duration.ofMillis(publishPeriod)));
        periodicTaskService.scheduleAgentPeriodicTask(new AgentPeriodicTask("monitor-check", this::checkDevices)
                .withPeriod(Duration.ofMillis(checkPeriod)));
    }

    /** The nearest device above a component in the tree, or null. */
    private static Device deviceOf(ComponentLookup lookup, Object component) {
        for (ComponentNode n = lookup.getComponentNodeForObject(component).getParent(); n != null; n = n.getParent()) {
            if (n.getComponent() instanceof Device) {
                return (Device) n.getComponent();
            }
        }
        return null;
    }

    private void describe(Channel ch) {
        DataProviderInfo info = new DataProviderInfo(ch.getPath(), DataProviderInfo.Type.MONITORING, ch.getName());
        info.addAttribute(DataProviderInfo.Attribute.DESCRIPTION, ch.getDescription());
        info.addAttribute(DataProviderInfo.Attribute.UNITS, ch.getUnits());
        info.addAttribute(DataProviderInfo.Attribute.TYPE, "double");
        if (!Double.isInfinite(ch.getLimitLo())) {
            info.addAttribute(DataProviderInfo.Attribute.ALARM_LOW, String.valueOf(ch.getLimitLo()));
            info.addAttribute(DataProviderInfo.Attribute.WARN_LOW, String.valueOf(ch.getLimitLo() + ch.getDbandLo()));
        }
        if (!Double.isInfinite(ch.getLimitHi())) {
            info.addAttribute(DataProviderInfo.Attribute.ALARM_HIGH, String.valueOf(ch.getLimitHi()));
            info.addAttribute(DataProviderInfo.Attribute.WARN_HIGH, String.valueOf(ch.getLimitHi() - ch.getDbandHi()));
        }
        dictionaryService.registerDataProviderInfo(info);
    }

    /** The alarm of that name, made on first use. */
    synchronized Alarm alarm(String name, int parm) {
        return alarms.computeIfAbsent(name, n -> new Alarm(this, n, parm));
    }

    /** The alarm with that event parameter, or null. */
    public synchronized Alarm getAlarmById(int parm) {
        for (Alarm a : alarms.values()) {
            if (a.getParm() == parm) {
                return a;
            }
        }
        return null;
    }

    public synchronized Alarm getAlarm(String name) {
        return alarms.get(name);
    }

    /** Connects the devices. */
    @Override
    public void start() {
        for (Device d : devices) {
            connect(d);
        }
    }

    @Override
    public void shutdown() {
        for (Device d : devices) {
            try {
                d.close();
            } catch (RuntimeException x) {
                LOG.warn("Closing " + d.getFullName() + " failed", x);
            }
        }
    }

    private void connect(Device d) {
        try {
            d.checkOnline();
        } catch (RuntimeException x) {
            LOG.error("Connecting " + d.getFullName() + " failed: " + x);
        }
    }

    private void checkDevices() {
        for (Device d : devices) {
            if (!d.isOnline()) {
                connect(d);
            }
        }
    }

    /** Reads the channels, checks their limits and updates the alarms. */
    public synchronized void update() {
        for (Device d : devices) {
            if (d.isOnline()) {
                try {
                    d.readChannelGroup();
                } catch (RuntimeException x) {
                    LOG.error("Reading " + d.getFullName() + " failed: " + x);
                }
            }
        }
        for (Channel ch : channels) {
            if (ch.isValid()) {
                try {
                    ch.readSensor();
                } catch (RuntimeException x) {
                    ch.setValue(Double.NaN);
                    LOG.error("Reading " + ch.getPath() + " failed: " + x);
                }
                ch.checkLimits();
            }
        }
        for (Alarm a : new ArrayList<>(alarms.values())) {
            a.setState();
        }
    }

    void alarmEvent(Alarm a, int event, String cause) {
        boolean handled = false;
        if (alarmHandler != null && a.getParm() >= 0) {
            handled = alarmHandler.processAlarm(event, a.getParm(), cause, a.getName());
        }
        if (!handled) {
            alertService.raiseAlert(a.getAlert(), a.getAlertState(), cause);
        }
    }

    /** Publishes the values of the channels on the status bus. */
    public void publish() {
        KeyValueDataList data = new KeyValueDataList(CCSTimeStamp.currentTime());
        for (Channel ch : channels) {
            if (ch.isValid()) {
                data.addData(ch.getPath(), ch.getValue());
            }
        }
        agent.sendStatusMessage(new StatusSubsystemData(data));
    }

    @Command(type = Command.CommandType.QUERY, description = "The last value of each channel, by path")
    public Map<String, Double> getChannelValues() {
        Map<String, Double> out = new LinkedHashMap<>();
        for (Channel ch : getChannels()) {
            out.put(ch.getPath(), ch.getValue());
        }
        return out;
    }

    /** The channels monitored. */
    public synchronized List<Channel> getChannels() {
        List<Channel> out = new ArrayList<>();
        for (Channel ch : channels) {
            if (ch.isValid()) {
                out.add(ch);
            }
        }
        return out;
    }

    public List<Device> getDevices() {
        return Collections.unmodifiableList(devices);
    }

    @ConfigurationParameterChanger
    public void setUpdatePeriod(long ms) {
        updatePeriod = ms;
        changePeriod("monitor-update", ms);
    }

    @ConfigurationParameterChanger
    public void setPublishPeriod(long ms) {
        publishPeriod = ms;
        changePeriod("monitor-publish", ms);
    }

    @ConfigurationParameterChanger
    public void setCheckPeriod(long ms) {
        checkPeriod = ms;
        changePeriod("monitor-check", ms);
    }

    private void changePeriod(String task, long ms) {
        if (periodicTaskService != null && periodicTaskService.getPeriodicTasks().stream().anyMatch(t -> t.getName().equals(task))) {
            periodicTaskService.setPeriodicTaskPeriod(task, Duration.ofMillis(ms));
        }
    }
}
