/*
 * Refrigeration test module that reads configured channels from devices, enforces limits by
 * switching main power, load power and alarm output lines, and publishes state and trending data.
 * initModule wires up devices, output lines and channels, initializes sensors and sets the lines,
 * then starts a one-second timer that runs readSensors and checkLimits; a separate ten-second
 * timer re-checks offline devices. tick publishes every channel value plus the state word. These
 * timer threads and the command methods share the state word and bit sets, and setMainPowerEnable,
 * setLoadTripEnable and checkLimits synchronize on the module.
 */
package org.galvirio.ccs.subsystem.refrig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.galvirio.ccs.bus.ValueNotification;
import org.galvirio.ccs.framework.Module;
import org.galvirio.ccs.subsystem.refrig.data.RefrigChannel;
import org.galvirio.ccs.subsystem.refrig.data.RefrigFullState;
import org.galvirio.ccs.subsystem.refrig.data.RefrigState;
import org.galvirio.ccs.subsystem.refrig.status.RefrigStateStatus;
import org.galvirio.ccs.utilities.logging.Logger;

public class RefrigTest extends Module {

    static final long UPDATE_PERIOD = 1000;
    static final long CHECK_PERIOD = 10000;

    int numChans;
    MonChannel[] chanData;
    String configName = "test";
    boolean coldStart;
    boolean running;
    BitSet loLimChange = new BitSet();
    BitSet hiLimChange = new BitSet();

    BitSet goodChans = new BitSet();
    BitSet onlineChans = new BitSet();
    // Bits: 1 = main power enabled, 2 = main power tripped, 4 = load power on, 8 = load trip enabled
    int state;

    Map<String, Device> devcMap;
    List<Device> devcList = new ArrayList<>();
    OutputLine mainPowerLine;
    OutputLine loadPowerLine;
    List<OutputLine> alarmLine = new ArrayList<>();

    private class UpdateState extends TimerTask {

        @Override
        public void run() {

            readSensors();
            checkLimits();
        }

    }

    private class CheckDevices extends TimerTask {

        @Override
        public void run() {

            for (Device devc : devcList) {
                devc.checkOnline();
            }
        }

    }

    public RefrigTest(String name, int tickMillis, String configName) {
        super(name, tickMillis);
        this.configName = configName;
        String cold = System.getProperty("lsst.ccs.refrig.coldstart", "");
        // Cold start is enabled only by the exact property value "true".
        coldStart = cold.equals("true");
    }

    public void initModule() {

        // The order matters: channels need devices and alarm lines already configured, initSensors
        // needs the channel masks, and setOutputLines reads coldStart before it is cleared.
        initConfiguration();
        initSensors();
        setOutputLines();
        // From here on, setOutputLines no longer forces main power off.
        coldStart = false;
        new Timer(true).schedule(new UpdateState(), 0, UPDATE_PERIOD);
    }

    public void tick() {
        // The first tick publishes state and limits once and sets running, which gates publishing
        // in the other methods.
        if (!running) {
            System.out.println("Refrigeration test system started");
            publishState();
            publishLimits();
            running = true;
        }
        long timeStamp = System.currentTimeMillis();
        List<ValueNotification> trendingValues = new ArrayList<>();
        for (MonChannel ch : chanData) {
            trendingValues.add(new ValueNotification(ch.getName(), ch.value, timeStamp));
        }
        trendingValues.add(new ValueNotification("state", getState(), timeStamp));
        publishData(trendingValues);
    }

    @Override
    public void setTickMillis(int value) {
        super.setTickMillis(value);
        if (running) {
            publishState();
        }
    }

    public void setMainPowerEnable(int value) {
        setMainPowerEnable(value, true);
    }

    public synchronized void setMainPowerEnable(int value, boolean publish) {

        boolean on = false;
        if (value != 0) {
            // Enabling is refused while main power is tripped (bit 2): bit 1 is left as it is and
            // the line is switched off.
            if ((state & 2) == 0) {
                state |= 1;
                on = true;
            }
        } else {
            state &= ~1;
        }
        setMainPower(on);
        if (publish) {
            publishState();
        }
    }

    public synchronized void setLoadTripEnable(int value) {
        // Bit 8 lets LOAD_TRIP channels switch load power off in checkLimits.
        if (value != 0) {
            state |= 8;
        } else {
            state &= ~8;
        }
        publishState();
    }

    public void saveConfiguration() throws IOException {
        // The change masks are cleared only after register returns, so an IOException leaves them
        // set; they mark limits changed since the last save.
        register(configName, "");
        loLimChange.clear();
        hiLimChange.clear();
        publishState();
    }

    public RefrigFullState getFullState() {
        RefrigFullState status = new RefrigFullState();
        for (MonChannel ch : chanData) {
            status.addChannel(new RefrigChannel(ch.getName(), ch.description, ch.units, ch.limitLo, ch.limitHi, ch.value));
        }
        status.setRefrigState(new RefrigState(state, goodChans, onlineChans, loLimChange, hiLimChange, getTickMillis()));
        return status;
    }

    void setOutputLines() {
        // Keeps main power as the line currently reports it, unless this is a cold start. During
        // initModule running is false, so nothing is published.
        setMainPowerEnable(!coldStart && isMainPowerOn() ? 1 : 0, running);
        setLoadPower((state & 4) != 0);
        // A null mask updates every channel that has an alarm line.
        setDisplay(null, goodChans);
    }

    int getState() {
        return state;
    }

    void publishState() {
        RefrigState refrigState = new RefrigState(state, goodChans, onlineChans, loLimChange, hiLimChange, getTickMillis());
        sendToStatus(new RefrigStateStatus(refrigState));
    }

    void publishLimits() {
        for (MonChannel ch : chanData) {
            getSubsystem().publishMetaData(ch.getName(), "alarmLow", String.valueOf(ch.limitLo));
            getSubsystem().publishMetaData(ch.getName(), "alarmHigh", String.valueOf(ch.limitHi));
        }
    }

    synchronized void checkLimits() {

        // Starts by assuming load power on and no main trip, as in the Monitor loop.
        int sState = (state | 4) & ~2;
        BitSet chanState = new BitSet(numChans);
        for (MonChannel ch : chanData) {
            sState = ch.checkLimits(sState, chanState);
        }
        boolean update = false;
        // XOR swap: sState becomes the changed bits and state the new value.
        sState ^= state;
        state ^= sState;
        if (sState != 0) {
            // Only a newly set trip drops the main enable bit. When the trip later clears, enable
            // stays off until it is commanded again.
            if ((sState & 2) != 0 && (state & 2) != 0) {
                setMainPowerEnable(0, false);
            }
            if ((sState & 4) != 0) {
                setLoadPower((state & 4) != 0);
            }
            update = true;
        }
        // chanState becomes the channels whose good status flipped, so only their alarm lines are
        // updated.
        chanState.xor(goodChans);
        goodChans.xor(chanState);
        if (!chanState.isEmpty()) {
            setDisplay(chanState, goodChans);
            update = true;
        }
        if (update && running) {
            publishState();
            // Pushes an extra trend sample at once when anything changed.
            tick();
        }
    }

    int findChannelId(String name) {

        for (MonChannel ch : chanData) {
            if (ch.getName().equals(name)) {
                return ch.id;
            }
        }
        return -1;
    }

    MonChannel getChannel(int id) {
        return chanData[id];
    }

    void setOnline(BitSet mask, boolean online) {

        BitSet prevOnline = (BitSet) onlineChans.clone();
        if (online) {
            onlineChans.or(mask);
        } else {
            onlineChans.andNot(mask);
        }
        // Publishes only if the set actually changed, so repeated reports for the same channels
        // publish nothing.
        if (!onlineChans.equals(prevOnline)) {
            publishState();
        }
    }

    int getNumChans() {
        return numChans;
    }

    Logger getLogger() {
        return log;
    }

    void reportError(String cName, String pName, Object pValue) throws Exception {
        // Always throws after logging, so the caller's remaining configuration steps are
        // abandoned.
        log.error("Invalid " + pName + " (" + pValue + ") for " + cName);
        throw new Exception();
    }

    void initConfiguration() {

        // Devices are configured first because MonChannel.configure looks them up and registers in
        // their masks.
        devcMap = getChildren(Device.class);
        for (Device devc : devcMap.values()) {
            devcList.add(devc);
            devc.configure(this);
        }
        int id = 0;
        for (OutputLine line : getChildren(OutputLine.class).values()) {
            line.configure(this, id++);
            // Line type 0 is main power, 1 is load power and 2 is an alarm. Alarm lines take list
            // positions in iteration order, and channel alarm numbers index that list.
            if (line.type == 0) {
                mainPowerLine = line;
            } else if (line.type == 1) {
                loadPowerLine = line;
            } else if (line.type == 2) {
                alarmLine.add(line);
            }
        }
        Map<String, MonChannel> chanMap = getChildren(MonChannel.class);
        // Channel ids equal array indexes, so getChannel is a direct lookup.
        chanData = new MonChannel[chanMap.size()];
        id = 0;
        for (MonChannel ch : chanMap.values()) {
            ch.configure(this, id);
            chanData[id++] = ch;
        }
        // A second pass, because derived channels resolve other channels by name.
        for (MonChannel ch : chanData) {
            ch.configDerived();
        }
    }

    void initSensors() {

        for (Device devc : devcList) {
            devc.initialize();
        }
        // Every 10 s, checkOnline reinitializes any device that is offline.
        new Timer(true).schedule(new CheckDevices(), 0, CHECK_PERIOD);
    }

    void readSensors() {

        for (MonChannel ch : chanData) {
            ch.readSensor();
        }
        // Derived channels are computed after all raw reads in the same pass.
        for (MonChannel ch : chanData) {
            ch.calcDerived();
        }
    }

    void setMainPower(boolean on) {

        // With no line configured, the power calls do nothing.
        if (mainPowerLine == null) {
            return;
        }
        mainPowerLine.set(on);
    }

    void setLoadPower(boolean on) {

        if (loadPowerLine == null) {
            return;
        }
        loadPowerLine.set(on);
    }

    boolean isMainPowerOn() {

        boolean on = false;
        if (mainPowerLine != null) {
            on = mainPowerLine.isSet();
        }
        return on;
    }

    boolean isLoadPowerOn() {

        boolean on = false;
        if (loadPowerLine != null) {
            on = loadPowerLine.isSet();
        }
        return on;
    }

    void setDisplay(BitSet mask, BitSet state) {

        for (MonChannel ch : chanData) {
            if (ch.alarm >= 0) {
                if (mask == null || mask.get(ch.id)) {
                    // The alarm line follows the channel's good bit, set while the channel is
                    // good.
                    alarmLine.get(ch.alarm).set(state.get(ch.id));
                }
            }
        }
    }

    void setAlarm(int alarm, boolean on) {

        // Negative and out-of-range alarm numbers are ignored.
        if (alarm < 0 || alarm >= alarmLine.size()) {
            return;
        }
        alarmLine.get(alarm).set(on);
    }

    boolean checkAlarm(int alarm) {

        // Negative numbers pass this check, so -1 means no alarm line, and setDisplay skips such
        // channels.
        if (alarm < alarmLine.size()) {
            return true;
        }
        return false;
    }

    Device getDevice(String name) {
        return devcMap.get(name);
    }
}
