/*
 * Drives a nine-channel ion pump controller at a configured IP address through the IonPump driver.
 * It reads back voltage, current and power for each channel and derives pump usage and remaining
 * lifetime from it. On connect it opens the driver, writes every child IonPumpControl's settings
 * and only then marks itself online; a failure closes the driver and leaves it offline.
 * checkChannel maps each monitoring item's type string to a code that readChannel switches on, and
 * records which hardware channel each usage item watches. Usage is a saved baseline read once from
 * trending history plus pressure integrated over time while a channel is powered. These arrays are
 * shared under the usageChannelMap lock. It also serves the switch interface by turning channel
 * numbers on and off.
 */
package org.galvirio.ccs.subsystem.vacuum;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.galvirio.ccs.Subsystem;
import org.galvirio.ccs.command.annotations.Argument;
import org.galvirio.ccs.command.annotations.Command;
import org.galvirio.ccs.commons.annotations.ConfigurationParameter;
import org.galvirio.ccs.commons.annotations.LookupField;
import org.galvirio.ccs.drivers.auxelex.IonPump;
import org.galvirio.ccs.drivers.commons.DriverException;
import org.galvirio.ccs.localdb.statusdb.server.TrendingData;
import org.galvirio.ccs.localdb.trendserver.TrendingClientService;
import org.galvirio.ccs.localdb.utils.TrendingConnectionUtils;
import org.galvirio.ccs.monitor.Channel;
import org.galvirio.ccs.monitor.Device;
import org.galvirio.ccs.subsystem.common.ErrorUtils;
import org.galvirio.ccs.subsystem.pathfinder.data.VacuumException;
import org.galvirio.ccs.subsystem.vacuum.constants.Switches;

@SuppressWarnings("unused")
public class IonPumpDevice extends Device implements SwitchDevice {

    /**
     * Hardware channel numbers 0 to 8; getPressure picks the hx pressure for HIP1 and HIP2 and the
     * cryo pressure for every other channel.
     */
    public static final int CHAN_HIP1 = 0;
    public static final int CHAN_HIP2 = 1;
    public static final int CHAN_OIP = 2;
    public static final int CHAN_CIP1 = 3;
    public static final int CHAN_CIP2 = 4;
    public static final int CHAN_CIP3 = 5;
    public static final int CHAN_CIP4 = 6;
    public static final int CHAN_CIP5 = 7;
    public static final int CHAN_CIP6 = 8;

    /**
     * checkChannel returns these codes, and readChannel switches on them through ch.getType().
     */
    private static final int MON_TYPE_VOLTAGE = 0;
    private static final int MON_TYPE_CURRENT = 1;
    private static final int MON_TYPE_POWER = 2;
    private static final int MON_TYPE_USAGE = 3;
    private static final int MON_TYPE_LIFETIME = 4;

    private static final String IP_ADDRESS = "ipAddr";

    /**
     * Keys are upper case; checkChannel upper-cases the item's type string before the lookup, so
     * type names match in any case.
     */
    private static final Map<String, Integer> mTypeMap = new HashMap<>();

    /**
     * Milliseconds; readChannel retries loading the saved usage at most once per 10 seconds until
     * the load succeeds.
     */
    private static final int CHECK_INTERVAL = 10000;

    /**
     * Total usage budget that the lifetime item divides by pressure, in the same pressure-hours
     * units as the accumulated usage.
     */
    private static final double MAX_USAGE = 37.5e-3;

    @LookupField(strategy = LookupField.Strategy.TOP)
    private Subsystem subsys;

    @LookupField(strategy = LookupField.Strategy.TREE)
    private TrendingClientService trendingService;

    /**
     * Insertion order is kept, so getChannelNames and getChannelNumbers list the controls in the
     * same order.
     */
    @LookupField(strategy = LookupField.Strategy.CHILDREN)
    private final Map<String, IonPumpControl> ctrlChans = new LinkedHashMap<>();

    @ConfigurationParameter(name = IP_ADDRESS, category = "Cryo", isFinal = true, units = "unitless", description = "The Ion Pump IP address")
    private volatile String ipAddr;

    private static final Logger LOG = Logger.getLogger(IonPumpDevice.class.getName());

    private final IonPump ipc = new IonPump();

    private TrendingConnectionUtils trendingUtils;
    /**
     * Lets the trending-unavailable message be logged once, and the recovery message once when
     * access returns.
     */
    private boolean trendingError = false;

    private boolean usageInited = false;
    /**
     * Maps each usage item's path to its hardware channel; it is filled by checkChannel and also
     * serves as the lock for the three usage arrays.
     */
    private final Map<String, Integer> usageChannelMap = new HashMap<>();

    /**
     * savedUsage holds the baseline from trending, and NaN means not yet loaded. accumUsage is
     * usage added since start. updateTime is the last sample time in milliseconds, where 0 means
     * no earlier sample.
     */
    private final double[] savedUsage = new double[9];
    private final double[] accumUsage = new double[9];
    private final long[] updateTime = new long[9];

    /**
     * Set from outside through the two setters; while either is null, its pumps read NaN pressure,
     * so they gain no usage and show no lifetime.
     */
    private Channel cryoPressure, hxPressure;

    private long checkTime = 0;

    /**
     * Keeps repeated connection failures from logging more than once, until a successful connect
     * clears it.
     */
    private boolean initError = false;

    static {
        mTypeMap.put("VOLTAGE", MON_TYPE_VOLTAGE);
        mTypeMap.put("CURRENT", MON_TYPE_CURRENT);
        mTypeMap.put("POWER", MON_TYPE_POWER);
        mTypeMap.put("USAGE", MON_TYPE_USAGE);
        mTypeMap.put("LIFETIME", MON_TYPE_LIFETIME);
    }

    public IonPumpDevice() {
        System.setProperty("org.galvirio.ccs.agent.usesTrending", "true");
        // Starting the baselines at NaN is what lets initSavedTime tell which channels still need
        // loading.
        Arrays.fill(savedUsage, Double.NaN);
        Arrays.fill(accumUsage, 0);
    }

    @Override
    public void postStart() {
        // Builds a list of channels 0 to 8 that have no usage item; for example, items for
        // channels 0 to 6 only give " 7 8".
        StringBuilder missingChans = new StringBuilder();
        for (int chan = 0; chan < 9; ++chan) {
            if (!usageChannelMap.values().contains(chan)) {
                missingChans.append(" ").append(chan);
            }
        }
        if (missingChans.length() != 0) {
            LOG.log(Level.INFO, "Ion pump {0} has no usage monitoring item for the following channels:{1}", new Object[]{name, missingChans});
        }
        // First attempt to load baselines; if trending is unavailable here, readChannel keeps
        // retrying.
        initSavedTime();
    }

    @Override
    protected void initDevice() {
        if (ipAddr == null) {
            ErrorUtils.reportConfigError(LOG, name, IP_ADDRESS, "is missing");
        }
        fullName = "Ion pump controller (" + ipAddr + ")";
    }

    @Override
    protected void initialize() {
        // The order matters: the connection opens, each control's voltage, current and power are
        // written, sensors are initialized, and only then is the device set online. Any driver or
        // write failure skips the rest.
        try {
            ipc.open(ipAddr);
            for (IonPumpControl ctrl : ctrlChans.values()) {
                ctrl.writeVoltage();
                ctrl.writeCurrent();
                ctrl.writePower();
            }
            initSensors();
            LOG.log(Level.INFO, "Connected to {0}", fullName);
            initError = false;
            setOnline(true);
        } catch (DriverException | VacuumException e) {
            if (!initError) {
                LOG.log(Level.SEVERE, "Error connecting to {0}: {1}", new Object[]{fullName, e});
                initError = true;
            }
            try {
                // The driver is closed so the next attempt starts fresh; an error while closing is
                // ignored.
                ipc.close();
            } catch (DriverException e1) {
            }
        }
    }

    @Override
    protected void close() {
        try {
            ipc.close();
        } catch (DriverException e) {
            LOG.log(Level.SEVERE, "Error disconnecting from {0}: {1}", new Object[]{fullName, e});
        }
    }

    @Override
    protected int[] checkChannel(Channel ch) throws Exception {
        // check channel type
        String type = ch.getTypeStr();
        Integer mType = mTypeMap.get(type.toUpperCase());
        if (mType == null) {
            ErrorUtils.reportChannelError(LOG, ch.getPath(), "type", type);
        }
        // check channel number
        int hwChan = ch.getHwChan();
        // A bad item is reported, just as IonPumpControl does for a bad control channel number.
        if (hwChan < 0 || hwChan >= 9) {
            ErrorUtils.reportChannelError(LOG, ch.getPath(), "hw channel number", hwChan);
        }
        // set up map for usage channels
        if (mType == MON_TYPE_USAGE) {
            usageChannelMap.put(ch.getPath(), hwChan);
        }
        // The first element is the type code that readChannel switches on; the second is always 0.
        return new int[]{mType, 0};
    }

    @Override
    protected double readChannel(Channel ch) {
        // NaN is returned while offline, for an unknown type, or when a read fails; a driver
        // failure also takes the device offline, so later reads return NaN until it reconnects.
        double value = Double.NaN;
        String item = null;
        if (isOnline()) {
            int hwChan = ch.getHwChan();
            try {
                switch (ch.getType()) {
                    case MON_TYPE_VOLTAGE:
                        item = "voltage";
                        value = ipc.readVoltage(hwChan);
                        break;
                    case MON_TYPE_CURRENT:
                        item = "current";
                        value = ipc.readCurrent(hwChan);
                        break;
                    case MON_TYPE_POWER:
                        item = "power";
                        value = ipc.readPower(hwChan);
                        break;
                    case MON_TYPE_USAGE:
                        long time = System.currentTimeMillis();
                        // initSavedTime returns at once after its first success, so this throttled
                        // call costs little once the baselines are loaded.
                        if (time - checkTime >= CHECK_INTERVAL) {
                            initSavedTime();
                            checkTime = time;
                        }
                        synchronized (usageChannelMap) {
                            // Usage accumulates only while the channel is powered, and only after
                            // an earlier sample. Channels 0 and 1 use the hx pressure, the others
                            // the cryo pressure; an unset pressure channel adds nothing. Example:
                            // one hour (3600000 ms) at pressure 2e-7 adds 3600000 * 2e-7 / 3600000
                            // = 2e-7.
                            if (updateTime[hwChan] != 0 && isChannelOn(hwChan) == Boolean.TRUE) {
                                double pressure = getPressure(hwChan);
                                if (!Double.isNaN(pressure)) {
                                    accumUsage[hwChan] += ((time - updateTime[hwChan]) * pressure) / 3600000;
                                }
                            }
                            // The sample time moves forward even while the channel is off, so a
                            // later powered interval never counts the off time.
                            updateTime[hwChan] = time;
                            // For example, a baseline of 0.01 plus 2e-7 accumulated gives
                            // 0.0100002; the result stays NaN while the baseline is still
                            // unloaded.
                            value = accumUsage[hwChan] + savedUsage[hwChan];
                        }
                        break;
                    case MON_TYPE_LIFETIME:
                        if (isChannelOn(hwChan) == Boolean.TRUE) {
                            // Remaining life in hours at the present pressure. Example: with
                            // 12.5e-3 used and pressure 1e-6, (37.5e-3 - 12.5e-3) / 1e-6 = 25000
                            // hours. NaN while the channel is off, its state is unknown or its
                            // pressure channel is unset.
                            value = (MAX_USAGE - savedUsage[hwChan] - accumUsage[hwChan]) / getPressure(hwChan);
                        }
                        break;
                    default:
                        break;
                }
            } catch (DriverException e) {
                LOG.log(Level.SEVERE, "Error reading {0} {1}: {2}", new Object[]{fullName, item, e});
                setOnline(false);
            }
        }
        return value;
    }

    /**
     * Runs the load at most once. If the trending connection is missing, it logs once and leaves
     * usageInited false so readChannel tries again. Otherwise each usage item whose baseline is
     * still NaN gets the latest trending value, found under the subsystem name, then "/" and the
     * item path. A missing value counts as 0 with a warning.
     */
    private void initSavedTime() {
        if (usageInited) {
            return;
        }
        trendingUtils = trendingService.getBusTrendingConnection();
        if (trendingUtils == null) {
            if (!trendingError) {
                LOG.log(Level.SEVERE, "Trending data cannot be accessed");
                trendingError = true;
            }
            return;
        }
        if (trendingError) {
            LOG.log(Level.INFO, "Trending data can now be accessed");
            trendingError = false;
        }
        synchronized (usageChannelMap) {
            for (Map.Entry e : usageChannelMap.entrySet()) {
                if (Double.isNaN(savedUsage[(Integer) e.getValue()])) {
                    String chName = subsys.getName() + "/" + e.getKey();
                    TrendingData data = trendingUtils.getLatestData(chName);
                    double value = (data == null) ? Double.NaN : data.getValue("value");
                    if (Double.isNaN(value)) {
                        LOG.log(Level.WARNING, "No trending data present for ion pump channel {0}", chName);
                        value = 0;
                    } else {
                        LOG.log(Level.INFO, "Got trending data for ion pump channel {0}", chName);
                    }
                    savedUsage[(Integer) e.getValue()] = value;
                }
            }
        }
        usageInited = true;
    }

    /**
     * Get the set of usage monitoring items. This operation should never fail.
     *
     * @return the collection of names of usage items
     */
    @Command(type = Command.CommandType.QUERY, level = 0,
            description = "Get the set of usage channel names")
    public Set<String> getUsageChannelNames() {
        // Returns a copy, so callers cannot change the item map.
        return new HashSet<>(usageChannelMap.keySet());
    }

    /**
     * Set the saved usage value for the named usage item.
     *
     * @param chanName the full path to the item
     * @param usage the value of the saved usage
     * @throws org.galvirio.ccs.subsystem.pathfinder.data.VacuumException if the channel
     * name is not valid
     */
    @Command(description = "Set the value for a usage monitoring channel",
            level = 50)
    public void setUsageValue(@Argument(description = "Channel name") String chanName,
            @Argument(description = "Usage value") double usage) throws VacuumException {
        Integer hwChan = usageChannelMap.get(chanName);
        if (hwChan == null) {
            throw new VacuumException("Invalid usage channel name: " + chanName);
        }
        synchronized (usageChannelMap) {
            // Stores the baseline so that the baseline plus what has already accumulated equals
            // the given value; for example, usage 0.02 with 0.003 accumulated stores 0.017.
            savedUsage[hwChan] = usage - accumUsage[hwChan];
        }
    }

    /** The pressure at a pump: HIP1 and HIP2 see the hx pressure, the others the cryo one; NaN when unset. */
    private double getPressure(int hwChan) {
        Channel pressure = (hwChan == CHAN_HIP1 || hwChan == CHAN_HIP2) ? hxPressure : cryoPressure;
        return pressure == null ? Double.NaN : pressure.getValue();
    }

    void setCryoPressureChannel(Channel pressure) {
        cryoPressure = pressure;
    }

    void setHxPressureChannel(Channel pressure) {
        hxPressure = pressure;
    }

    /**
     * Switch a pump power supply on or off.
     *
     * @param chan the channel number
     * @param on the on/off state
     */
    protected void setChannelOn(int chan, boolean on) {
        // Failures are only logged, so switch callers get no error; powerOn and powerOff below
        // throw instead.
        try {
            if (on) {
                ipc.powerOn(chan);
            } else {
                ipc.powerOff(chan);
            }
        } catch (DriverException e) {
            LOG.log(Level.SEVERE, "Error setting channel {0} on {1}", new Object[]{chan, fullName});
        }
    }

    /**
     * Get the on/off state for a pump power supply channel.
     *
     * @param chan the channel number
     * @return true if on, false if off, null if unable to tell
     */
    protected Boolean isChannelOn(int chan) {
        // Returns null while offline as well as on a read error, which is why readChannel compares
        // against Boolean.TRUE.
        if (!isOnline()) {
            return null;
        }
        try {
            return ipc.isPowered(chan);
        } catch (DriverException e) {
            LOG.log(Level.SEVERE, "Error getting state for channel {0} on {1}", new Object[]{chan, fullName});
            return null;
        }
    }

    @Override
    public List<String> getChannelNames() {
        return new ArrayList<>(ctrlChans.keySet());
    }

    @Override
    public List<Integer> getChannelNumbers() {
        List<Integer> chans = new ArrayList<>();
        for (IonPumpControl ctrl : ctrlChans.values()) {
            chans.add(ctrl.getHwChan());
        }
        return chans;
    }

    /**
     * These three setters wrap driver errors in VacuumException, the exception type that
     * IonPumpControl declares.
     */
    void setVoltage(int chan, double value) throws VacuumException {
        try {
            ipc.setVoltage(chan, value);
        } catch (DriverException e) {
            throw new VacuumException(e);
        }
    }

    void setCurrent(int chan, double value) throws VacuumException {
        try {
            ipc.setCurrent(chan, value);
        } catch (DriverException e) {
            throw new VacuumException(e);
        }
    }

    void setPower(int chan, double value) throws VacuumException {
        try {
            ipc.setPower(chan, value);
        } catch (DriverException e) {
            throw new VacuumException(e);
        }
    }

    @Override
    public int getSwitchDevice() {
        return Switches.DEVC_ION_PUMP;
    }

    @Override
    public void setSwitch(int sw, boolean on) {
        setChannelOn(sw, on);
    }

    @Override
    public Boolean isSwitchOn(int sw) {
        return isChannelOn(sw);
    }

    void powerOn(int chan) throws VacuumException {
        try {
            ipc.powerOn(chan);
        } catch (DriverException e) {
            throw new VacuumException(e);
        }
    }

    void powerOff(int chan) throws VacuumException {
        try {
            ipc.powerOff(chan);
        } catch (DriverException e) {
            throw new VacuumException(e);
        }
    }

    /**
     * Each entry is a channel's baseline plus its accumulated usage; a channel whose baseline was
     * never loaded gives NaN.
     */
    double[] getUsage() {
        double[] usage = new double[9];
        for (int j = 0; j < 9; ++j) {
            usage[j] = savedUsage[j] + accumUsage[j];
        }
        return usage;
    }

    /**
     * Looks up a child control by its name and throws instead of returning null for an unknown
     * name.
     */
    private IonPumpControl getControl(String name) throws VacuumException {
        IonPumpControl ctrl = ctrlChans.get(name);
        if (ctrl == null) {
            throw new VacuumException("Unrecognized ion pump name: " + name);
        }
        return ctrl;
    }

}
