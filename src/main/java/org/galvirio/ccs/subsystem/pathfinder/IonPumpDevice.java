/*
 * Talks to one ion pump controller through an IonPump driver opened at the configured ipAddr, and
 * serves both monitor reads and IonPumpControl requests. initDevice checks the configuration.
 * initialize connects, pushes each child control's setpoints, calls initSensors and marks the
 * device online; on failure it closes the link and logs only before the first attempt has
 * completed. readChannel maps each monitor channel's type to a driver read and marks the device
 * offline on a driver error. The control methods wrap DriverException in VacuumException for the
 * caller.
 */
package org.galvirio.ccs.subsystem.pathfinder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.galvirio.ccs.ConfigurationService;
import org.galvirio.ccs.commons.annotations.ConfigurationParameter;
import org.galvirio.ccs.commons.annotations.LookupField;
import org.galvirio.ccs.drivers.auxelex.IonPump;
import org.galvirio.ccs.drivers.commons.DriverException;
import org.galvirio.ccs.monitor.Channel;
import org.galvirio.ccs.monitor.Device;
import org.galvirio.ccs.monitor.MonitorLogUtils;
import org.galvirio.ccs.subsystem.pathfinder.data.VacuumException;
import org.galvirio.ccs.utilities.logging.Logger;

/**
 * Maintains communication with ion pump controllers.
 *
 */
public class IonPumpDevice extends Device {

    public static final int CHAN_HIP1 = 0;
    public static final int CHAN_HIP2 = 1;
    public static final int CHAN_OIP = 3;
    public static final int CHAN_CIP2 = 0;

    private static final int MON_TYPE_VOLTAGE = 0;
    private static final int MON_TYPE_CURRENT = 1;
    private static final int MON_TYPE_POWER = 2;

    private static final String IP_ADDRESS = "ipAddr";

    /**
     * Maps channel type strings to the monitor type codes checkChannel returns and readChannel
     * switches on.
     */
    private static final Map<String, Integer> mTypeMap = new HashMap<>();
    static {
        mTypeMap.put("VOLTAGE",MON_TYPE_VOLTAGE);
        mTypeMap.put("CURRENT",MON_TYPE_CURRENT);
        mTypeMap.put("POWER",MON_TYPE_POWER);
    }

    @LookupField(strategy = LookupField.Strategy.TREE)
    private ConfigurationService sce;
    
    @LookupField(strategy = LookupField.Strategy.CHILDREN)
    private final Map<String, IonPumpControl> ctrlChans = new LinkedHashMap<>();

    @ConfigurationParameter(name = IP_ADDRESS, category = "Cryo", isFinal=true)
    private String ipAddr;
        
    private static final Logger LOG = Logger.getLogger(IonPumpDevice.class.getName());

    private final IonPump ipc = new IonPump();

    @Override
    protected void initDevice() {
        if (ipAddr == null) {
            MonitorLogUtils.reportConfigError(LOG, name, IP_ADDRESS, "is missing");
        }
        fullName = "Ion pump controller (" + ipAddr + ")";
    }
    
    @Override
    protected void initialize() {
        try {
            ipc.open(ipAddr);
            
            // Write out the initial state
            for (IonPumpControl ctrl : ctrlChans.values()) {
                // Each control's stored setpoints are written before the device is marked online;
                // a failure on any channel aborts the connection attempt.
                ctrl.writeVoltage();
                ctrl.writeCurrent();
                ctrl.writePower();
            }
            initSensors();
            
            LOG.info("Connected to " + fullName);
            this.setOnline(true);
        }
        catch (DriverException | VacuumException ex) {
            // Error connecting to controller
            if (!inited) {
                // inited is false only before the first attempt completes, so repeated failed
                // reconnects are not logged again.
                LOG.error("Error connecting to " + fullName + ": " + ex);
            }
            close();
        }
        inited = true;
    }

    @Override
    protected void close() {
        try {
            // Errors from closing are discarded so close can run after a failed open.
            ipc.close();
        }
        catch (DriverException ex) {
        }
    }
    
    @Override
    protected int[] checkChannel(Channel ch) throws Exception {
        String type = ch.getTypeStr();
        String name = ch.getName();
        // Type matching is case-insensitive, e.g. "Voltage" becomes "VOLTAGE" and maps to code 0.
        Integer mType = mTypeMap.get(type.toUpperCase());
        if (mType == null) {
            MonitorLogUtils.reportError(LOG, name, "type", type);
        }
        int hwChan = ch.getHwChan();
        // Accepts hardware channels 0 to 8.
        if (hwChan < 0 || hwChan >= 9) {
            MonitorLogUtils.reportError(LOG, name, "hw channel number", hwChan);
        }
        // Returns the type code with a subtype of 0.
        return new int[]{mType, 0};
    }

    @Override
    protected double readChannel(Channel ch) {
        // NaN is returned when the device is offline, when the read fails, or when the type
        // matches none of the cases.
        double value = Double.NaN;
        String item = null;
        if (isOnline()) {
            int hwChan = ch.getHwChan();
            int type = ch.getType();
            try {
                switch (type) {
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
                }
            }
            catch (DriverException ex) {
                LOG.error("Error reading " + fullName + " " + item + ": " + ex);
                // Marking the device offline stops further reads from reaching the driver.
                setOnline(false);
            }
        }
        return value;
    }
    
    @Override
    protected void setChannelOn(int chan, boolean on) {
        try {
            if (on) {
                ipc.powerOn(chan);
            }
            else {
                ipc.powerOff(chan);
            }
        }
        catch(DriverException ex) {
            // Failures are only logged here; unlike powerOn and powerOff, the caller gets no
            // exception.
            LOG.error("Error setting channel " + chan + " on " + fullName);
        }
    }
    
    @Override
    protected Boolean isChannelOn(int chan) {
        if (!isOnline()) {
            // null signals an unknown state, both when offline and after a driver error.
            return null;
        }
        try {
            return ipc.isPowered(chan);
        }
        catch(DriverException ex) {
            LOG.error("Error getting state for channel " + chan + " on " + fullName);
        }
        return null;
    }
    
    // Channel names and hardware numbers
    public List<String> getChannelNames() {
        return new ArrayList<>(ctrlChans.keySet());
    }

    public List<Integer> getChannelNumbers() {
        // Hardware numbers in the same order as getChannelNames, so the two lists match by
        // position.
        List<Integer> chans = new ArrayList<>();
        for (IonPumpControl ctrl : ctrlChans.values()) {
            chans.add(ctrl.getHwChan());
        }
        return chans;
    }

    // Ion pump control
    void setVoltage(int chan, double value) throws VacuumException {
        try {
            ipc.setVoltage(chan, value);
        }
        catch (DriverException ex) {
            // Driver failures reach IonPumpControl as VacuumException; the others below do the
            // same.
            throw new VacuumException(ex);
        }
    }

    void setCurrent(int chan, double value) throws VacuumException {
        try {
            ipc.setCurrent(chan, value);
        }
        catch (DriverException ex) {
            throw new VacuumException(ex);
        }
    }
    
    void setPower(int chan, double value) throws VacuumException {
        try {
            ipc.setPower(chan, value);
        }
        catch (DriverException ex) {
            throw new VacuumException(ex);
        }
    }
    
    void powerOn(int chan) throws VacuumException {
        try {
            ipc.powerOn(chan);
        }
        catch (DriverException ex) {
            throw new VacuumException(ex);
        }
    }
    
    void powerOff(int chan) throws VacuumException {
        try {
            ipc.powerOff(chan);
        }
        catch (DriverException ex) {
            throw new VacuumException(ex);
        }
    }
    
    // Utility functions
    private IonPumpControl getControl(String name) throws VacuumException {
        IonPumpControl ctrl = ctrlChans.get(name);
        if (ctrl == null) {
            throw new VacuumException("Unrecognized ion pump name: " + name);
        }
        return ctrl;
    }

}
