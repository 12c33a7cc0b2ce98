package org.galvirio.ccs.subsystem.monitor;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.Map;

import org.galvirio.ccs.command.annotations.Command;
import org.galvirio.ccs.framework.Configurable;
import org.galvirio.ccs.framework.ConfigurableComponent;
import org.galvirio.ccs.utilities.logging.Logger;

/**
 * Base class for a monitored device.
 * Provides support for timeout detection and power line control.
 * Derived classes must implement initialize and close.
 */
public abstract class Device extends ConfigurableComponent {
    
    protected String fullName;
    protected BitSet chanMask;
    protected boolean inited;
    protected boolean online;
    protected Monitor mon;
    protected Logger log;
    
    protected Map<String, Control> ctlChans;
    
    // Line control. Bit index == hw line.
    protected int lineMask;
    /**
     * lineWarm marks lines whose hardware state is kept on restore, and lineState records the last
     * state set. Bits are built with 1 << line, so only lines 0 to 31 are distinct.
     */
    protected int lineWarm;
    protected int lineState;

    public String getFullName() {
        return fullName;
    }
    
    public boolean isOnline() {
        return online;
    }
    
    protected void configure(Monitor mon) {
        this.mon = mon;
        log = mon.log;
        
        chanMask = new BitSet(mon.getNumChans());

        Configurable.Environment ce = getEnvironment();
        if (ce != null) {
            ctlChans = ce.getChildren(Control.class);
            for (Control ctl : ctlChans.values()) {
                ctl.configure(mon, this);
            }
        }
    }
    
    @Command(type=Command.CommandType.QUERY, description="Gets list of configured items")
    public List getConfigValues() {
        return new ArrayList();
    }
    
    protected void addChildConfigValues(List list) {
        for (Control ctl : ctlChans.values()) {
            ctl.addConfigValues(list);
        }
    }
    
    /** 
     * Implement to check the string parameters passed in the configuration of one of the channels.
     * An array should be returned that contains the type and subtype as integers. This method should throw
     * exceptions if the type or subtype string values are invalid.
     */
    protected int[] checkChannel(String name, int hwChan, String type, String subtype) throws Exception {
        return new int[2];
    }
    
    /** 
     * Implement to connect to device.
     */
    protected abstract void initialize();

    /** 
     * Implement to close device connection.
     */
    protected abstract void close();
    
    protected void initSensors() {
        // chanMask only holds channels added by a successful configure.
        for (int id = chanMask.nextSetBit(0); id >= 0; id = chanMask.nextSetBit(id + 1)) {
            mon.getChannel(id).initSensor();
        }
    }
 
    /** 
     * Implement to tell device what data type it needed for a particular channel.
     */
   protected void initChannel(int hwChan, int type, int subtype) {
    }
    
    protected void addChannel(int id) {
        chanMask.set(id);
    }

    protected void dropChannel(int id) {
        chanMask.clear(id);
    }

    /**
     * Called periodically by the monitor. Re-initializes the device
     * when it is offline.
     */
    protected void checkOnline() {
        // Only offline devices are re-initialized on each periodic check.
        if (online) {
            return;
        }
        initialize();
    }
    
    /**
     * Returns true if device is online, logging an error otherwise.
     */
    protected boolean testOnline() {
        if (!online) {
            log.error("Device " + fullName + " is offline");
        }
        return online;
    }

    /**
     * Sets the online state of the device and its channels, closing the
     * device when it goes offline.
     */
    protected void setOnline(boolean online) {
        // The channels' online bits follow the device, and close runs only when going offline.
        this.online = online;
        mon.setOnline(chanMask, online);
        if (!online) {
            log.error("Disconnected from " + fullName);
            close();
        }
    }

     protected void readSensors() {
        // The group read comes first so that readChannel can use the freshly buffered values.
        readChannelGroup();
        for (int id = chanMask.nextSetBit(0); id >= 0; id = chanMask.nextSetBit(id + 1)) {
            mon.getChannel(id).readSensor();
        }
     }
     
    /** 
     * Implement to read multiple channel values for devices that support it. 
     * Values should be read into an internal buffer for use in subsequent 
     * readChannel calls
     */
    protected void readChannelGroup() {
    }

    /** 
     * Must be implemented for devices that do not support block or multi-
     * channel readout.
     */
    protected double readChannel(int hwChan, int type) {
        return 0;
    }

    /** 
     * This is a simple version that sets the device offline if the exception
     * is a timeout. It then re-throws the exception as the given type.
     */
    protected void checkTimeout(Exception e, Class<?> eClass) throws Exception {
        // Always throws. eClass needs a public constructor taking a String, and the original
        // message is carried over.
        if (isTimeout(e)) {
            setOnline(false);
        }
        Constructor<?> eCon = eClass.getConstructor(String.class);
        throw (Exception) eCon.newInstance(e.getMessage());
    }

    /** 
     * Override to detect device specific timeout exceptions. Default version
     * simply looks for "time" followed by "out" in the exception message.
     */
    protected boolean isTimeout(Exception e) {
        String msg = e.getMessage();
        // The match is case-sensitive: "Read timed out" matches, but "Timeout" does not.
        return msg != null && msg.matches(".*time.*out.*");
    }

    /** 
     * Routes calls to checkHwLine.
     */
    protected void checkLine(String name, int line) throws Exception {
        checkHwLine(name, line);
    }

    /** 
     * Implement to check the line number that would be used to control a power line.
     * This method should throw an exception that passes reportError if the line number is invalid.
     */
    protected void checkHwLine(String name, int line) throws Exception {
        // reportError always throws, so without an override every line is rejected.
        mon.reportError(name, "device", getName());
    }

    protected void setLineWarm(int line, boolean on) {
        if (on) {
            lineWarm |= 1 << line;
        } else {
            lineWarm &= ~(1 << line);
        }
    }

    /** 
     * Records the state of a power line and sets the hardware line.
     */
    protected void setLine(int line, boolean on) {
        // The record is updated before the hardware call, so it holds the requested state even if
        // setHwLine fails.
        if (on) {
            lineState |= 1 << line;
        } else {
            lineState &= ~(1 << line);
        }
        setHwLine(line, on);
    }

    /** 
     * Implement to control a power line.
     */
    protected void setHwLine(int line, boolean on) {
    }

    /** 
     * Routes calls to isHwLineSet.
     */
    protected boolean isLineSet(int line) {
        return isHwLineSet(line);
    }

    /** 
     * Implement to query a power line.
     */
    protected boolean isHwLineSet(int line) {
        return false;
    }

    protected void setOutputLines() {
        // Walks lineMask bit by bit, so mask 0b101 visits lines 0 and 2. The unsigned shift ends
        // the loop even when bit 31 is set.
        for (int mask = lineMask, line = 0; mask != 0; mask >>>= 1, line++) {
            if ((mask & 1) != 0) {
                // Lines not marked warm get their recorded state back. Warm lines keep their
                // current hardware state, which is recorded again.
                if ((lineWarm & (1 << line)) == 0) {
                    setLine(line, (lineState & (1 << line)) != 0);
                } else {
                    setLine(line, isHwLineSet(line));
                }
            }
        }
    }
    
    protected void getOutputLines() {
        // Rebuilds the record from hardware, and lines outside lineMask read as off.
        lineState = 0;
        for (int mask = lineMask, line = 0; mask != 0; mask >>>= 1, line++) {
            if ((mask & 1) != 0) {
                lineState |= isHwLineSet(line) ? (1 << line) : 0;
            }
        }
    }
    
    protected void addLine(int line) {
        lineMask |= 1 << line;
    }

}
