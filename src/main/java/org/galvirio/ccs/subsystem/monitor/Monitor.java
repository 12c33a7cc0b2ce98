/*
 * Coordinates monitoring for one module. It gathers the module's devices, channels, alarms and
 * lines, wires them together in a fixed order, and runs two daemon timers: one re-initializes
 * offline devices and the other reads sensors and checks limits. Both timer tasks lock this
 * instance, so a read cycle and a device check never overlap. Bit masks indexed by channel id
 * track good, online and limit-changed channels and are published as MonitorState. Channel values
 * go out as data only when the good mask changes.
 */
package org.galvirio.ccs.subsystem.monitor;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.galvirio.ccs.HardwareException;
import org.galvirio.ccs.Subsystem;
import org.galvirio.ccs.bus.ValueNotification;
import org.galvirio.ccs.framework.Module;
import org.galvirio.ccs.subsystem.monitor.data.MonitorChan;
import org.galvirio.ccs.subsystem.monitor.data.MonitorFullState;
import org.galvirio.ccs.subsystem.monitor.data.MonitorState;
import org.galvirio.ccs.utilities.logging.Logger;

public class Monitor {

    static final long DEFAULT_UPDATE_PERIOD = 1000;
    static final long CHECK_PERIOD = 10000;

    static final String CALC_DEVICE_NAME = "Calc";

    int numChans;

    Map<String, Device> devcMap;
    Map<String, Channel> chanMap;
    Map<String, Alarm> alarmMap;
    Map<String, Line> lineMap;

    /**
     * Added to the device map under CALC_DEVICE_NAME, so channels without a device name resolve to
     * it.
     */
    CalcDevice calcDevc = new CalcDevice();

    List<Device> devcList = new ArrayList<>();
    List<Alarm> alarmList = new ArrayList<>();

    Channel[] chanData;
    BitSet loLimChange = new BitSet();
    BitSet hiLimChange = new BitSet();
    BitSet goodChans = new BitSet();
    BitSet onlineChans = new BitSet();

    Module module;
    AlarmHandler alarmH;
    Logger log;
    Subsystem subsys;

    private class UpdateState extends TimerTask {

        @Override
        public void run() {
            // Holding the monitor lock keeps the device check task out until the whole
            // read-and-check cycle ends.
            synchronized (Monitor.this) {
                readSensors();
                checkLimits();
            }
        }
    }

    private class CheckDevices extends TimerTask {

        @Override
        public void run() {
            synchronized (Monitor.this) {
                for (Device devc : devcList) {
                    devc.checkOnline();
                }
            }
        }

    }

    public Monitor(Module mod, AlarmHandler alarmHand, Logger logger) {
        devcMap = mod.getEnvironment().getChildren(Device.class);
        chanMap = mod.getEnvironment().getChildren(Channel.class);
        alarmMap = mod.getEnvironment().getChildren(Alarm.class);
        lineMap = mod.getEnvironment().getChildren(Line.class);
        module = mod;
        alarmH = alarmHand;
        log = logger;
        subsys = module.getSubsystem();
    }

    /**
     * The order is required: devices first, then lines, because alarms look up lines, then alarms,
     * because channels look up devices and alarms. Channels get ids in map iteration order, so
     * chanData[id] is the channel with that id. Calculated channels are set up last because they
     * resolve other channels' ids.
     */
    public void initConfiguration() {
        devcMap.put(CALC_DEVICE_NAME, calcDevc);
        for (Device devc : devcMap.values()) {
            devcList.add(devc);
            devc.configure(this);
        }

        for (Line line : lineMap.values()) {
            line.configure(this);
        }

        for (Alarm alarm : alarmMap.values()) {
            alarmList.add(alarm);
            alarm.configure(this);
        }

        chanData = new Channel[chanMap.size()];
        int id = 0;
        for (Channel ch : chanMap.values()) {
            ch.configure(this, id);
            chanData[id++] = ch;
        }
        calcDevc.configChans();
    }

    public void initSensors() {
        for (Device devc : devcList) {
            devc.initialize();
        }

        for (Alarm alarm : alarmList) {
            alarm.initialize();
        }

        // The device check runs at once and then every CHECK_PERIOD milliseconds on a daemon
        // thread.
        new Timer(true).schedule(new CheckDevices(), 0, CHECK_PERIOD);
    }

    public void readSensors() {
        for (Device devc : devcList) {
            devc.readSensors();
        }
    }

    public void start() {
        start(DEFAULT_UPDATE_PERIOD);
    }

    public void start(long period) {
        // period is in milliseconds; the first cycle runs at once.
        new Timer(true).schedule(new UpdateState(), 0, period);
    }

    public MonitorFullState getFullState() {
        MonitorFullState state = new MonitorFullState();
        for (Channel ch : chanData) {
            state.addChannel(new MonitorChan(ch.getName(), ch.description, ch.units, ch.limitLo, ch.limitHi, ch.value));
        }
        state.setMonitorState(new MonitorState(goodChans, onlineChans, loLimChange, hiLimChange));
        return state;
    }

    public void publishState() {
        MonitorState state = new MonitorState(goodChans, onlineChans, loLimChange, hiLimChange);
        module.publish("MonitorState", state);
    }

    public void publishData() {
        long timeStamp = System.currentTimeMillis();
        List<ValueNotification> values = new ArrayList<>();
        for (Channel ch : chanData) {
            values.add(new ValueNotification(ch.name, ch.value, timeStamp));
        }
        module.publishData(values);
    }

    public void publishLimits() {
        for (Channel ch : chanData) {
            subsys.publishMetaData(ch.getName(), "alarmLow", String.valueOf(ch.limitLo));
            subsys.publishMetaData(ch.getName(), "alarmHigh", String.valueOf(ch.limitHi));
        }
    }

    
    public void checkLimits() {
        // A fresh mask each cycle; only channels that pass their limits set their bit.
        BitSet chanState = new BitSet(numChans);

        // Check channels and update accumulated alarm states.
        for (Channel ch : chanData) {
            ch.checkLimits(chanState);
        }

        // Trigger any alarm state changes.
        for (Alarm alarm : alarmList) {
            // Every channel has reported by now, so each alarm commits the worst condition it saw
            // this cycle.
            alarm.setState();
        }

        // Set change bits (i.e. mask xor old mask).
        chanState.xor(goodChans);
        // Apply change bits to the good channel mask.
        goodChans.xor(chanState);

        // Only publish if there was a change.
        if (!chanState.isEmpty()) {
            publishState();

            // Force publish of data.
            publishData();
        }

    }

    public void clearLimitChanges() {
        loLimChange.clear();
        hiLimChange.clear();
    }

    public Device getDevice(String name) {
        return devcMap.get(name);
    }

    public Line getLine(String name) {
        return lineMap.get(name);
    }

    public Alarm getAlarm(String name) {
        return alarmMap.get(name);
    }

    public Channel getChannel(String name) {
        return chanMap.get(name);
    }

    public Channel getChannel(int id) {
        return chanData[id];
    }

    public int getChannelId(String name) {
        Channel chan = chanMap.get(name);
        return chan == null ? -1 : chan.id;
    }

    public void setOnline(BitSet mask, boolean online) {
        // A copy is kept so state is published only when the online set actually changes.
        BitSet prevOnline = (BitSet) onlineChans.clone();
        if (online) {
            onlineChans.or(mask);
        } else {
            onlineChans.andNot(mask);
        }
        if (!onlineChans.equals(prevOnline)) {
            publishState();
        }
    }

    public int getNumChans() {
        return numChans;
    }

    public Module getModule() {
        return module;
    }

    /**
     * Always throws after logging; configure methods rely on this to jump to their catch and
     * abandon the component.
     */
    public void reportError(String cName, String pName, Object pValue) throws Exception {
        log.error("Invalid " + pName + " (" + pValue + ") for " + cName);
        throw new Exception();
    }

    /**
     * Logs and shuts down the subsystem; a HardwareException from shutdown is rethrown unchecked.
     */
    public void reportConfigError(String cName, String pName, String message) {
        log.error("Configuration parameter " + pName + " for " + cName + " " + message);
        try {
            subsys.shutdown();
        } catch (HardwareException ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
    }

    public interface AlarmHandler {

        /**
         * event is one of the Alarm EVENT_ constants and parm is that alarm's non-negative
         * eventParm.
         */
        void processAlarm(int event, int parm);
    }

}
