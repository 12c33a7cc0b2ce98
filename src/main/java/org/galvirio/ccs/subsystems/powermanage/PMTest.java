/*
 * Abstract base for a power-management test module with up to three channels, each a voltage,
 * current or temperature reading. initModule must run first, in a fixed order. initStructure
 * builds the channels from the structure properties. openHdw then runs, so that initConfiguration
 * can ask the subclass for default limits, and initHdw comes last, after the loaded limits are in
 * place. tick publishes state and all limits once on its first call, then reads values through
 * getParmValues and publishes them with the state mask. The limit setters keep channel, config
 * list, subclass and a per-kind change bitmask in step, and saveConfiguration clears that bitmask.
 */
package org.galvirio.ccs.subsystems.powermanage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Properties;

import org.galvirio.ccs.bootstrap.BootstrapResourceUtils;
import org.galvirio.ccs.bus.ValueNotification;
import org.galvirio.ccs.framework.Module;
import org.galvirio.ccs.subsystems.powermanage.data.PMChannel;
import org.galvirio.ccs.subsystems.powermanage.data.PMFullState;
import org.galvirio.ccs.subsystems.powermanage.data.PMState;
import org.galvirio.ccs.subsystems.powermanage.status.PMStateStatus;

/*
 * Abstract module for PM test system.
 * 
 */
public abstract class PMTest extends Module {
    /**
     * initStructure keeps the channel count between 1 and this value; channel j owns bit j in the
     * state and change masks.
     */
    static final int MAX_CHANS = 3;
    static final int CHAN_TYPE_VOLT = 0;
    static final int CHAN_TYPE_CURR = 1;
    static final int CHAN_TYPE_TEMP = 2;
    
    static final String PREFIX = "org.galvirio.ccs.powermanage.";

    /**
     * One channel's description, its four limits and latest value; each limit name is the key that
     * limit has in the configuration properties.
     */
    static class Channel { 
        String name;
        String description;
        String units;
        int type;
        double uFaultLimit;
        double oFaultLimit;
        double uWarnLimit;
        double oWarnLimit;
        String uFaultLimitName;
        String oFaultLimitName;
        String uWarnLimitName;
        String oWarnLimitName;
        double value;

        public Channel(String name, String desc, int type) { 
            this.name = name;
            description = desc;
            this.type = type;
            // Keys are built from the channel name, e.g. "V1" gives "V1UFaultLim", "V1OFaultLim",
            // "V1UWarnLim" and "V1OWarnLim", so channel names must differ for their limits to be
            // stored apart.
            uFaultLimitName = name+"UFaultLim";
            oFaultLimitName = name+"OFaultLim";
            uWarnLimitName = name+"UWarnLim";
            oWarnLimitName = name+"OWarnLim";
            // Any type other than voltage or current gets "C".
            units = (this.type == CHAN_TYPE_VOLT) ? "V" :
                    (this.type == CHAN_TYPE_CURR) ? "A" : "C";
        }
    }
    
    String structFile = "structure.properties";
    String configFile = "config.properties";
    Properties config;

    Channel[] chanData;
    int nChan;
    /**
     * Bit j is set when channel j's limit of that kind has changed since the last successful save;
     * the fault masks rely on the int default of 0.
     */
    int uFLimitChange, oFLimitChange;
    int uWLimitChange = 0, oWLimitChange = 0;
    /**
     * Stays false until the first tick, and the subclasses' timer tasks do nothing before then.
     */
    boolean running = false;

    public void initModule() {
        // Initialize this module. Get the structure and configuration Property lists, 
        // set up the *Channel objects; also perform
        // hardware initialization.
        initStructure();
        // Hardware is opened before initConfiguration because that step calls getParmLimits for
        // default limits, and the hardware subclass reads those from its device.
        openHdw();
        initConfiguration();
        // Last, so the subclass sees the loaded limits; the simulation derives its base values
        // from them.
        initHdw();
    }

    public void tick() {
        // Simply update and publish the state. For the PMTest test hardware, no 
        // configuration management commands are processed
        if (!running) {
            System.out.println("PowerManage test system started");
            // State and limits are published once here rather than in initModule, at the point the
            // module starts running.
            publishState();
            publishLimits();
            running = true;
        }
        getParmValues();
        ArrayList<ValueNotification> trendingValues = new ArrayList<>();
        for (int j = 0; j < nChan; j++) {
            Channel chan = chanData[j];
            // Each channel's notification gets its own timestamp, taken after getParmValues has
            // refreshed all values.
            long ts = System.currentTimeMillis();
            trendingValues.add(new ValueNotification(chan.name, chan.value, ts));
        }
        // The state entry is the channel state bitmask and carries no explicit timestamp.
        trendingValues.add(new ValueNotification("state", getState()));
        publishData(trendingValues);
    }

    public void setStructFile(String name) {
        structFile = name;
    }

    public void setConfigFile(String name) {
        configFile = name;
    }
    
    @Override
    public void setTickMillis(int value) {
        super.setTickMillis(value);
        // PMState carries the tick period, so a running module republishes it; before the first
        // tick this is skipped because tick publishes it anyway.
        if (running) {
            publishState();
        }
    }

    /**
     * id must index chanData. An unchanged value returns early with no publishing. Otherwise the
     * channel, the config list, the subclass limit and bit id of the change mask are updated in
     * that order, then state and metadata are published. E.g. id 2 sets mask bit 4.
     */
    public void setUFaultLimit(int id, double limit) {
        Channel chan = chanData[id];
        // Temperature channels ignore under-fault changes entirely, so they are not flagged as
        // changed.
        if (chan.type == CHAN_TYPE_TEMP) return; // no under-fault limit for temperatures
        if (limit == chan.uFaultLimit) return; // no change
        chan.uFaultLimit = limit;
        String sLimit = String.valueOf(limit);
        config.setProperty(chan.uFaultLimitName, sLimit);
        setParmLimits(id);
        uFLimitChange |= (1<<id);
        publishState();
        getSubsystem().publishMetaData(chan.name, "UnderFault", sLimit);
    }
    
    public void setOFaultLimit(int id, double limit) {
        Channel chan = chanData[id];
        if (limit == chan.oFaultLimit) return; // no change
        chan.oFaultLimit = limit;
        String sLimit = String.valueOf(limit);
        config.setProperty(chan.oFaultLimitName, sLimit);
        setParmLimits(id);
        oFLimitChange |= (1<<id);
        publishState();
        getSubsystem().publishMetaData(chan.name, "OverFault", sLimit);
    }
    
    public void setUWarnLimit(int id, double limit) {
        Channel chan = chanData[id];
        // Only voltage channels accept an under-warn limit.
        if (chan.type != CHAN_TYPE_VOLT) return;
        if (limit == chan.uWarnLimit) return; // no change
        chan.uWarnLimit = limit;
        String sLimit = String.valueOf(limit);
        config.setProperty(chan.uWarnLimitName, sLimit);
        setParmLimits(id);
        uWLimitChange |= (1<<id);
        publishState();
        getSubsystem().publishMetaData(chan.name, "UnderWarn", sLimit);
    }
    
    public void setOWarnLimit(int id, double limit) {
        Channel chan = chanData[id];
        if (limit == chan.oWarnLimit) return; // no change
        chan.oWarnLimit = limit;
        String sLimit = String.valueOf(limit);
        config.setProperty(chan.oWarnLimitName, sLimit);
        setParmLimits(id);
        oWLimitChange |= (1<<id);
        publishState();
        getSubsystem().publishMetaData(chan.name, "OverWarn", sLimit);
    }
    
    /**
     * The whole config list is written to configFile. The change masks are cleared and state
     * republished only if store succeeds, and the writer is closed even after a failed store. If
     * the file cannot be opened, only a log entry results.
     */
    public void saveConfiguration() {
        FileWriter writer = null;
        try { writer = new FileWriter(configFile); }
        catch(IOException e) { log.error("Error opening configuration file: " + e); };
        if (writer != null) {
            try {
                config.store(writer, "PM test configuration");
                oWLimitChange = uWLimitChange = oFLimitChange = uFLimitChange = 0;
                publishState();
            }
            catch (IOException e) { log.error("Error writing configuration: " + e); }
            try { writer.close(); } catch (IOException e) 
            { log.error("Error closing configuration file: " + e); }
        }
    }
    
    /**
     * In both subclasses this is a bitmask with bit j set while channel j lies within its fault
     * limits.
     */
    public int getState() {
        return getChanState();
    }
    
    /**
     * Snapshot of every channel's description, limits and last value, together with the same state
     * record publishState sends.
     */
    public PMFullState getFullState() {
        PMFullState status = new PMFullState();
        for (int i = 0; i < nChan; i++) {
            Channel c = chanData[i];
            status.addChannel(new PMChannel(c.name, c.description, c.units, c.uFaultLimit, c.oFaultLimit, c.uWarnLimit, c.oWarnLimit, c.value));
        }
        status.setPMState(new PMState(getState(), uFLimitChange, oFLimitChange, uWLimitChange, oWLimitChange, getTickMillis()));
        return status;
    }
    
    public void publishState() {
        PMState pmState = new PMState(getState(), uFLimitChange, oFLimitChange, uWLimitChange, oWLimitChange, getTickMillis());
        sendToStatus(new PMStateStatus(pmState));
    }
    
    public void publishLimits() {
        for (int i = 0; i < nChan; i++) {
            Channel c = chanData[i];
            getSubsystem().publishMetaData(c.name, "UnderFault", String.valueOf(c.uFaultLimit));
            getSubsystem().publishMetaData(c.name, "OverFault", String.valueOf(c.oFaultLimit));
            getSubsystem().publishMetaData(c.name, "UnderWarn", String.valueOf(c.uWarnLimit));
            getSubsystem().publishMetaData(c.name, "OverWarn", String.valueOf(c.oWarnLimit));
        }       
    }
    
    /**
     * Reads the channel count and per-channel name, description and type lists. Integer.decode
     * accepts forms like "3" or "0x3", and a missing key makes it throw NullPointerException. A
     * missing or out-of-range count logs, leaves nChan at 0 and chanData null, and skips
     * addStructure.
     */
    private void initStructure() {
        Properties struct = loadProperties(structFile, null);
        try {
            nChan = Integer.decode(struct.getProperty(PREFIX+"nchan"));
            if (nChan <= 0 || nChan > MAX_CHANS) throw new NumberFormatException();
        }
        catch (NullPointerException e) {
            log.error("General structure is missing nchan property");
            nChan = 0;
            return;
        }
        catch (NumberFormatException e) {
            log.error("Invalid number of channels specified");
            nChan = 0;
            return;
        }
        // Each property is a comma-separated list with one entry per channel. A missing list
        // becomes blanks, and the types become "0", which matches no type name, so each channel
        // then logs an invalid type and becomes voltage.
        String[] names = { "names", "descs", "types" };
        chanData = new Channel[nChan];
        String[][] pValues = new String[names.length][];
        for (int j = 0; j < names.length; j++) {
            String pValue = struct.getProperty(PREFIX+names[j]);
            if (pValue == null) {
                log.error("General structure is missing " + names[j] + " property");
                pValues[j] = new String[nChan];
                for (int k = 0; k < nChan; k++) pValues[j][k] = (j == 2) ? "0":"";
            }
            else pValues[j] = pValue.split(",");
        }
        String[] values = new String[names.length];
        // Type starts as voltage for every channel. Entries beyond nChan are ignored, and entries
        // are not trimmed, so "VOLT, CURR" makes the second type " CURR", which is invalid.
        for (int k = 0; k < nChan; k++) {
            int type = CHAN_TYPE_VOLT;
            for (int j = 0; j < names.length; j++) {
                if (k < pValues[j].length) {
                    values[j] = pValues[j][k];
                    if (j == 2) { // check for valid channel type
                        String cType = values[j];
                        type = (cType.equals("VOLT")) ? CHAN_TYPE_VOLT :
                               (cType.equals("CURR")) ? CHAN_TYPE_CURR :
                               (cType.equals("TEMP")) ? CHAN_TYPE_TEMP : -1;
                        if (type < 0) {
                            log.error("General structure contains invalid " + names[j] + " value for channel " + k);
                            type = CHAN_TYPE_VOLT;
                        }
                    }
                }
                else { 
                    log.error("General structure is missing " + names[j] + " value for channel " + k);
                    values[j] = "";
                }
            }
            // A name or description missing from its list becomes an empty string.
            chanData[k] = new Channel(values[0], values[1], type);
        }
        // Subclass hook, called only after chanData is fully built.
        addStructure(struct);
    }
    
    abstract void addStructure(Properties struct);
    
    /**
     * getParmLimits fills slots in the order under-fault, under-warn, over-warn, over-fault, which
     * is why slots 3 and 1 map crosswise here. Slots the subclass leaves alone keep 0.0.
     */
    private void initConfiguration() {
        Properties dfltConfig = new Properties();
        for (int j = 0; j < nChan; j++) {
            Channel chan = chanData[j];
            double[] limits = {0.,0.,0.,0.};
            getParmLimits(j, limits);
            dfltConfig.setProperty(chan.uFaultLimitName, String.valueOf(limits[0]));
            dfltConfig.setProperty(chan.oFaultLimitName, String.valueOf(limits[3]));
            dfltConfig.setProperty(chan.uWarnLimitName, String.valueOf(limits[1]));
            dfltConfig.setProperty(chan.oWarnLimitName, String.valueOf(limits[2]));
        }
        addDefaultConfiguration(dfltConfig);
        // The defaults become the backing list of config, so any key missing from the file falls
        // back to them.
        config = loadProperties(configFile, dfltConfig);
        for (int j = 0; j < nChan; j++) {
            Channel chan = chanData[j];
            // A value in the file that is not a number makes Double.valueOf throw here, and
            // initModule does not catch it.
            chan.uFaultLimit = Double.valueOf(config.getProperty(chan.uFaultLimitName));
            chan.oFaultLimit = Double.valueOf(config.getProperty(chan.oFaultLimitName));
            chan.uWarnLimit = Double.valueOf(config.getProperty(chan.uWarnLimitName));
            chan.oWarnLimit = Double.valueOf(config.getProperty(chan.oWarnLimitName));
        }
        addConfiguration();
    }

    abstract void addDefaultConfiguration(Properties dfltConfig);
    
    abstract void addConfiguration();
    
    /**
     * A file that does not exist is read from the resource of that name (BootstrapResourceUtils), if any.
     * A missing or unreadable file is logged, and the returned list then holds only the defaults,
     * or nothing. Defaults live in the backing list, so a later store writes only keys loaded from
     * the file or set afterwards.
     */
    private Properties loadProperties(String file, Properties dflt) {
        Properties propList;
        if (dflt == null) propList = new Properties();
        else propList = new Properties(dflt);
        Reader reader = null;
        try { reader = new FileReader(file); } 
        catch(FileNotFoundException e) {
            // The bootstrap resource is tried only when no file of that name exists; a file that
            // exists but cannot be opened is just logged.
            InputStream in = new File(file).exists() ? null : BootstrapResourceUtils.getBootstrapResource(file);
            if (in != null) reader = new InputStreamReader(in);
            else log.error("Error opening properties file: ", e);
        }
        if (reader != null) {
            try { propList.load(reader); } 
            catch(IOException e) { log.error("Error reading properties file: ", e); }
            // Close is attempted even when load failed.
            try { reader.close(); } catch(IOException e) { log.error("Error closing properties file: ", e); }
        }
        return propList;
    }

    abstract void openHdw();

    abstract void initHdw();

    abstract void getParmValues();
    
    abstract void setParmLimits(int id);
    
    /**
     * Fills limits in the order under-fault, under-warn, over-warn, over-fault.
     */
    abstract void getParmLimits(int id, double[] limits);
    
    abstract int getChanStateBit(int id);
    
    abstract int getChanState();
}
