package org.galvirio.ccs.subsystems.refrig;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;

import org.galvirio.ccs.bus.ValueNotification;
import org.galvirio.ccs.framework.Module;
import org.galvirio.ccs.subsystems.refrig.data.RefrigChannel;
import org.galvirio.ccs.subsystems.refrig.status.RefrigChannelLimitStatus;
import org.galvirio.ccs.subsystems.refrig.status.RefrigConfigurationSavedStatus;
import org.galvirio.ccs.subsystems.refrig.status.RefrigTrendingStatus;
import org.galvirio.ccs.subsystems.refrig.status.RefrigTrendingSummaryStatus;
import org.galvirio.ccs.subsystems.refrig.utils.RefrigUtils;

/**
 * Provides support for refrigerator gas lines testing.
 */
public abstract class RefrigTest extends Module {
    // Channel data
    static final int N_CHANS = 7;
    /**
     * Channel IDs index chanData, and bit j of the LoLimCheck and HiLimCheck masks enables the
     * check for channel j; that bit is not the channel's state bit.
     */
    static final int CDT_CHAN_ID = 0;
    static final int CDP_CHAN_ID = 1;
    static final int C3T_CHAN_ID = 2;
    static final int C4T_CHAN_ID = 3;
    static final int HLT_CHAN_ID = 4;
    static final int CSP_CHAN_ID = 5;
    static final int HLP_CHAN_ID = 6;
    // State bits
    static final int N_STATE_BITS = 8;
    /**
     * Positions in the state word. The heat load power channel has no alarm bit, so its
     * stateBitNum is -1.
     */
    static final int CDT_STATE_BIT = 0;
    static final int CDP_STATE_BIT = 1;
    static final int C3T_STATE_BIT = 2;
    static final int C4T_STATE_BIT = 3;
    static final int HLT_STATE_BIT = 4;
    static final int CSP_STATE_BIT = 5;
    static final int LOAD_STATE_BIT = 6;
    static final int ENABLE_STATE_BIT = 7;
    // Channel types
    static final int CHAN_TYPE_MCC = 0;
    static final int CHAN_TYPE_PWR = 1;
    // Hardware channel IDs
    static final int CDT_HW_CHAN = 0;
    static final int C3T_HW_CHAN = 1;
    static final int C4T_HW_CHAN = 2;
    static final int HLT_HW_CHAN = 3;
    static final int CDP_HW_CHAN = 6;
    static final int CSP_HW_CHAN = 7;
    // Configuration test checks
    static final String HI_LIMIT_CHK = "HiLimCheck";
    static final String LO_LIMIT_CHK = "LoLimCheck";
    // Configuration file properties
    static final String PROP_FILE = "refrigtest.properties";
    // Configuration properties
    Properties config;

    // Channel properties
    static class Channel {
        // Channel name
        String name;
        // Channel description
        String description;
        // Channel type
        int type;
        // Temperature indicator
        boolean isTemp;
        // Channel hardware ID
        int hwChan;
        // State bit number
        int stateBitNum;
        // Low limit test indicator
        boolean checkLo;
        // High limit test indicator
        boolean checkHi;
        // Low limit
        float limitLo;
        // Name of low limit property
        String limitLoName;
        // High limit
        float limitHi;
        // Name of high limit property
        String limitHiName;
        // Cached value
        float value;

        /**
         * The limit property names come from the channel name, e.g. "CmpDisTmp" gives
         * "CmpDisTmpLoLim" and "CmpDisTmpHiLim". Names must therefore be unique.
         */
        public Channel(String name, String desc, int type, boolean isTemp, int hwChan, int bitNum) {
            this.name = name;
            description = desc;
            this.type = type;
            this.isTemp = isTemp;
            this.hwChan = hwChan;
            stateBitNum = bitNum;
            limitLoName = name + "LoLim";
            limitHiName = name + "HiLim";
        }
    }

    public static class RefrigException extends RuntimeException {

        public RefrigException(String msg, Throwable cause) {
            super(msg, cause);
        }
    }
    // Channel data
    Channel[] chanData = new Channel[N_CHANS];
    // Low limit enable bits
    int loLimCheck;
    // High limit enable bits
    int hiLimCheck;
    // Power control indicator
    boolean enabled = false;
    // Load trip line enable indicator
    boolean loadTrip = false;
    // Power data time stamp
    long powerTS = System.currentTimeMillis();
    // MCC data time stamp
    long mccTS = powerTS;

    /**
     * Every slot must be filled, because the loops over N_CHANS dereference each entry without a
     * null check.
     */
    public RefrigTest() {
        chanData[CDT_CHAN_ID] =
            new Channel("CmpDisTmp", "Compressor discharge temperature", CHAN_TYPE_MCC, true, CDT_HW_CHAN, CDT_STATE_BIT);
        chanData[CDP_CHAN_ID] =
            new Channel("CmpDisPrs", "Compressor discharge pressure", CHAN_TYPE_MCC, false, CDP_HW_CHAN, CDP_STATE_BIT);
        chanData[C3T_CHAN_ID] =
            new Channel("C3LiqdTmp", "C3 liquid cap temperature", CHAN_TYPE_MCC, true, C3T_HW_CHAN, C3T_STATE_BIT);
        chanData[C4T_CHAN_ID] =
            new Channel("PreC4Tmp", "Pre C4 evaporator temperature", CHAN_TYPE_MCC, true, C4T_HW_CHAN, C4T_STATE_BIT);
        chanData[HLT_CHAN_ID] =
            new Channel("LoadTmp", "Heat load temperature", CHAN_TYPE_MCC, true, HLT_HW_CHAN, HLT_STATE_BIT);
        chanData[CSP_CHAN_ID] =
            new Channel("CmpSucPrs", "Compressor suction pressure", CHAN_TYPE_MCC, false, CSP_HW_CHAN, CSP_STATE_BIT);
        // The power channel uses bit -1 and a dummy hwChan of 0. This is safe only because both
        // configAlarm implementations return early for non-MCC channels.
        chanData[HLP_CHAN_ID] =
            new Channel("LoadPwr", "Heat load power", CHAN_TYPE_PWR, false, 0, -1);
    }

    /**
     * Order matters: limits and check flags must be loaded before the alarms are configured.
     * Sensors must be open before alarms and the load line touch the hardware.
     */
    public void initModule() {
        initConfiguration();
        initSensors();
        configAlarms();
        setLoadLine();
    }

    /**
     * The load line is set last, so it follows the alarm bits produced by this tick's read.
     */
    public void tick() {
        // Read sensors
        readSensors();

        // Post values to trending system
        ArrayList<ValueNotification> trendingValues = new ArrayList<ValueNotification>();
        for (int j = 0; j < N_CHANS; j++) {
            Channel chan = chanData[j];
            // MCC and power readings carry separate time stamps. On hardware the power value
            // arrives asynchronously, so its stamp can be older than this tick.
            long ts = chan.type == CHAN_TYPE_MCC ? mccTS : powerTS;
            trendingValues.add(new ValueNotification(chan.name, chan.value, ts));
        }
        trendingValues.add(new ValueNotification("state", getState()));
        publishData(trendingValues);

        // Post values to status system
        RefrigTrendingStatus refrigTrendingStatus =
            new RefrigTrendingStatus(isPowerEnable(), isLoadTripEnable(), getState(), trendingValues);
        sendToStatus(refrigTrendingStatus);

        // Set the load trip line
        setLoadLine();
    }

    public boolean isPowerEnable() {
        return enabled;
    }

    /**
     * The bit is written only on a change. Repeating the same value therefore does not restart the
     * simulated ramp.
     */
    public void setPowerEnable(int value) {
        // Power enable state change?
        boolean enabled = value != 0;
        if (enabled != this.enabled) {
            this.enabled = enabled;
            // Set the enable line
            setStateBit(ENABLE_STATE_BIT, enabled ? 1 : 0);
        }
    }

    public boolean isLoadTripEnable() {
        return loadTrip;
    }

    /**
     * Any nonzero value enables the trip line. The line is recomputed at once rather than waiting
     * for the next tick.
     */
    public void setLoadTripEnable(int value) {
        // Load trip line enabled?
        boolean loadTrip = value != 0;
        if (loadTrip != this.loadTrip) {
            this.loadTrip = loadTrip;
            // Set the load trip line
            setLoadLine();
        }
    }

    public int getLowLimitCheck() {
        return loLimCheck;
    }

    public int getHighLimitCheck() {
        return hiLimCheck;
    }

    public int getState() {
        return getStateWord();
    }

    public int getNumChans() {
        return N_CHANS;
    }

    public String getName(int id) {
        return chanData[id].name;
    }

    public String getDescription(int id) {
        return chanData[id].description;
    }

    /**
     * The power type is tested first, because the power channel has isTemp false and would
     * otherwise report "Psi".
     */
    public String getUnits(int id) {
        Channel chan = chanData[id];
        if (chan.type == CHAN_TYPE_PWR) {
            return "Watts";
        } else if (chan.isTemp) {
            return "C";
        } else {
            return "Psi";
        }
    }

    public int getStateBitNum(int id) {
        return chanData[id].stateBitNum;
    }

    public int getPowerBitNum() {
        return ENABLE_STATE_BIT;
    }

    public int getLoadBitNum() {
        return LOAD_STATE_BIT;
    }

    public float getLowLimit(int id) {
        return chanData[id].limitLo;
    }

    /**
     * This does not enable the low check, which comes only from the masks read at startup. The new
     * limit is kept in memory until saveConfiguration writes it out.
     */
    public void setLowLimit(int id, double limit) {
        // Update internal limit
        Channel chan = chanData[id];
        chan.limitLo = (float) limit;
        // Update configuration property, alarm and metadata
        config.setProperty(chan.limitLoName, Float.valueOf(chan.limitLo).toString());
        configAlarm(id);
        // Metadata and status receive the double as passed, while the channel and property keep
        // its float rounding.
        getSubsystem().publishMetaData(chan.name, "alarmLow", String.valueOf(limit));
        // Post change to status (0 = low limit)
        sendToStatus(new RefrigChannelLimitStatus(id, limit, 0));
    }

    public float getHighLimit(int id) {
        return chanData[id].limitHi;
    }

    /**
     * As with the low limit, this leaves checkHi unchanged and does not persist until the
     * configuration is saved.
     */
    public void setHighLimit(int id, double limit) {
        // Update internal limit
        Channel chan = chanData[id];
        chan.limitHi = (float) limit;
        // Update configuration property, alarm and metadata
        config.setProperty(chan.limitHiName, Float.valueOf(chan.limitHi).toString());
        configAlarm(id);
        getSubsystem().publishMetaData(chan.name, "alarmHigh", String.valueOf(limit));
        // Post change to status (1 = high limit)
        sendToStatus(new RefrigChannelLimitStatus(id, limit, 1));
    }

    public float getValue(int id) {
        return chanData[id].value;
    }

    /**
     * Open, write and close failures are logged and then thrown as a RefrigException. The
     * saved-status message is sent only when the configuration was written.
     */
    public void saveConfiguration() {
        // Save current configuration
        FileWriter writer = null;
        IOException error = null;
        try {
            writer = new FileWriter(PROP_FILE);
        } catch (IOException e) {
            log.info(e);
            error = e;
        }
        if (writer != null) {
            try {
                // Properties.store writes only entries set in config itself, never the defaults.
                // Untouched keys fall back to their defaults on the next load.
                config.store(writer, "Refrigeration long lines test configuration");
            } catch (IOException e) {
                log.info(e);
                error = e;
            }
            try {
                writer.close();
            } catch (IOException e) {
                log.info(e);
                if (error == null) {
                    error = e;
                }
            }
        }
        if (error != null) {
            throw new RefrigException("Error saving configuration to " + PROP_FILE, error);
        }
        // Post message to status
        sendToStatus(new RefrigConfigurationSavedStatus());
    }

    /**
     * Sets up configuration.
     */
    private void initConfiguration() {
        // Create default configuration data
        Properties dfltConfig = new Properties();
        for (int j = 0; j < N_CHANS; j++) {
            Channel chan = chanData[j];
            dfltConfig.setProperty(chan.limitLoName, "0.0");
            dfltConfig.setProperty(chan.limitHiName, "0.0");
        }
        dfltConfig.setProperty(LO_LIMIT_CHK, "0");
        dfltConfig.setProperty(HI_LIMIT_CHK, "0");
        // Open configuration data file
        config = new Properties(dfltConfig);
        FileReader reader = null;
        try {
            // A missing file is only logged, and startup continues with the defaults.
            reader = new FileReader(PROP_FILE);
        } catch (FileNotFoundException e) {
            log.info(e);
        }
        if (reader != null) {
            try {
                config.load(reader);
            } catch (IOException e) {
                log.info(e);
            }
            try {
                reader.close();
            } catch (IOException e) {
                log.info(e);
            }
        }
        // Set limit checks and values
        loLimCheck = Integer.decode(config.getProperty(LO_LIMIT_CHK));
        hiLimCheck = Integer.decode(config.getProperty(HI_LIMIT_CHK));
        for (int j = 0; j < N_CHANS; j++) {
            Channel chan = chanData[j];
            chan.checkLo = (loLimCheck & (1 << j)) != 0;
            chan.checkHi = (hiLimCheck & (1 << j)) != 0;
            // Limits are parsed as floats. A malformed value throws NumberFormatException here.
            chan.limitLo = Float.valueOf(config.getProperty(chan.limitLoName));
            chan.limitHi = Float.valueOf(config.getProperty(chan.limitHiName));
        }
    }

    /**
     * Configures all alarms
     */
    private void configAlarms() {
        for (int j = 0; j < N_CHANS; j++) {
            configAlarm(j);
        }
    }

    /**
     * Sets state of load trip line. The line is tied to the logical AND of the load temperature
     * alarm bit and the load trip enable bit.
     */
    private void setLoadLine() {
        // With trip enabled, the line copies the load temperature alarm bit. With trip disabled,
        // it is held at 1.
        setStateBit(LOAD_STATE_BIT, loadTrip ? getStateBit(chanData[HLT_CHAN_ID].stateBitNum) : 1);
    }

    /**
     * This is rebuilt from current values on each call. The summary's trending status carries no
     * value list.
     */
    public RefrigTrendingSummaryStatus publishTrendingSummary() {
        RefrigTrendingSummaryStatus status = new RefrigTrendingSummaryStatus();
        for (int i = 0; i < getNumChans(); i++) {
            RefrigChannel chan = new RefrigChannel(getName(i), getDescription(i), getUnits(i));
            int channelStateBit = getStateBitNum(i);
            chan.setStateBit(channelStateBit);
            chan.setHighLimit(getHighLimit(i));
            chan.setLowLimit(getLowLimit(i));
            chan.setValue(getValue(i));
            // The power channel passes state bit -1 here.
            chan.setIsWithinLimits(RefrigUtils.isChannelWithinLimits(channelStateBit, getState()));
            status.addRefrigChannel(chan);
        }
        RefrigTrendingStatus refrigStatus = new RefrigTrendingStatus(
            isPowerEnable(), isLoadTripEnable(), getState(), null);
        status.setRefrigStatus(refrigStatus);
        sendToStatus(status);
        return status;
    }

    /**
     * Initializes sensor interfaces.
     */
    abstract void initSensors();

    /**
     * Reads sensor values.
     */
    abstract void readSensors();

    /**
     * Configures a single alarm.
     *
     * @param id channel ID
     */
    abstract void configAlarm(int id);

    /**
     * Sets state of a single alarm bit.
     *
     * @param bit bit number
     * @param value bit value
     */
    abstract void setStateBit(int bit, int value);

    /**
     * Get state of a single alarm bit.
     *
     * @param bit bit number
     */
    abstract int getStateBit(int bit);

    /**
     * Gets whole alarm state word
     *
     * @return state word
     */
    abstract int getStateWord();
}
