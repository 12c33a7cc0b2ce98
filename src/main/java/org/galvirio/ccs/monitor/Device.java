package org.galvirio.ccs.monitor;

import java.util.ArrayList;
import java.util.List;

import org.galvirio.ccs.commons.annotations.LookupField;
import org.galvirio.ccs.commons.annotations.LookupName;
import org.galvirio.ccs.commons.annotations.LookupPath;
import org.galvirio.ccs.framework.HasLifecycle;
import org.galvirio.ccs.services.alert.AlertService;
import org.galvirio.ccs.utilities.logging.Logger;

/**
 * A device read by a {@link Monitor}: the {@link Channel}s below it in the description are its
 * readings, the {@link Control}s its outputs.
 * <p>
 * The monitor calls {@link #initDevice} once, when the agent initializes (to check the
 * configuration), then {@link #initialize} to connect; a device that connects calls
 * {@code setOnline(true)}. While it is offline its channels read NaN, and the monitor calls
 * {@code initialize} again at each check period. A device that loses its connection calls
 * {@code setOnline(false)}, which closes it.
 * <p>
 * A device reads its channels in either of two forms: by channel ({@link #checkChannel(Channel)},
 * {@link #initChannel(Channel)}, {@link #readChannel(Channel)}), or by name, hardware channel
 * and type ({@link #checkChannel(String, int, String, String)},
 * {@link #initChannel(String, int, int, int, int)}, {@link #readChannel(int, int)}); the first
 * form calls the second unless overridden. {@code checkChannel} returns the channel's type and
 * subtype as numbers, which the device gets back when reading.
 */
public class Device implements HasLifecycle {

    @LookupName
    protected String name;
    @LookupPath
    protected String path;

    protected String fullName;
    protected volatile boolean inited;
    protected volatile boolean online;
    protected Monitor mon;
    @LookupField(strategy = LookupField.Strategy.TREE)
    protected AlertService alertService;
    protected Logger log = Logger.getLogger("org.galvirio.ccs.monitor");

    private final List<Channel> channels = new ArrayList<>();

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public String getFullName() {
        return fullName != null ? fullName : name;
    }

    public boolean isOnline() {
        return online;
    }

    /** The channels read from this device. */
    public synchronized List<Channel> getChannels() {
        return new ArrayList<>(channels);
    }

    /** The names of the device's channels. */
    public List<String> getChannelNames() {
        List<String> names = new ArrayList<>();
        for (Channel ch : getChannels()) {
            names.add(ch.getName());
        }
        return names;
    }

    /** The hardware numbers of the device's channels, in the order of their names. */
    public List<Integer> getChannelNumbers() {
        List<Integer> numbers = new ArrayList<>();
        for (Channel ch : getChannels()) {
            numbers.add(ch.getHwChan());
        }
        return numbers;
    }

    /** Called by the monitor when the agent initializes. */
    void configure(Monitor mon) {
        this.mon = mon;
        this.log = mon.getLogger();
        initDevice();
    }

    synchronized void addChannel(Channel ch) {
        channels.add(ch);
    }

    /** Checks the device's configuration; called once, before any channel is checked. */
    protected void initDevice() {
    }

    /** Connects to the device, then sets it online; called again while it is offline. */
    protected void initialize() {
    }

    /** Closes the connection to the device. */
    protected void close() {
    }

    /** Connects again if the device is offline; called by the monitor at each check period. */
    protected void checkOnline() {
        if (!online) {
            initialize();
        }
    }

    /** Sets the device online or offline; going offline closes it. */
    protected void setOnline(boolean online) {
        boolean was = this.online;
        this.online = online;
        if (!online && was) {
            log.error("Disconnected from " + getFullName());
        }
        if (!online) {
            close();
        }
    }

    /** Initializes the device's channels; a device calls it once connected. */
    protected void initSensors() {
        for (Channel ch : getChannels()) {
            if (ch.isValid()) {
                initChannel(ch);
            }
        }
    }

    /**
     * Checks a channel's configuration and returns its type and subtype as numbers; throws
     * (see {@link MonitorLogUtils#reportError}) when they are not valid.
     */
    protected int[] checkChannel(Channel ch) throws Exception {
        return checkChannel(ch.getName(), ch.getHwChan(), ch.getTypeStr(), ch.getSubTypeStr());
    }

    protected int[] checkChannel(String name, int hwChan, String type, String subtype) throws Exception {
        return new int[2];
    }

    /** Prepares the hardware to read a channel, once the device is connected. */
    protected void initChannel(Channel ch) {
        initChannel(ch.getName(), ch.getId(), ch.getHwChan(), ch.getType(), ch.getSubType());
    }

    protected void initChannel(String name, int id, int hwChan, int type, int subtype) {
    }

    /** Stops reading a channel (its id being the one the monitor gave it). */
    protected void dropChannel(int id) {
        for (Channel ch : getChannels()) {
            if (ch.getId() == id) {
                ch.setValid(false);
            }
        }
    }

    /** Reads the values of several channels at once, before the channels are read. */
    protected void readChannelGroup() {
    }

    /** Reads a channel; NaN when there is no reading. */
    protected double readChannel(Channel ch) {
        return readChannel(ch.getHwChan(), ch.getType());
    }

    protected double readChannel(int hwChan, int type) {
        return Double.NaN;
    }

    /** Sets the device's output lines to their configured states, once connected. */
    protected void setOutputLines() {
    }

    /** Switches a channel (an output of the device) on or off. */
    protected void setChannelOn(int chan, boolean on) {
    }

    /** Whether a channel is switched on; null when unknown. */
    protected Boolean isChannelOn(int chan) {
        return null;
    }
}
