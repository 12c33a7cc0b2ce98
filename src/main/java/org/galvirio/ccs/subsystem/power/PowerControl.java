/*
 * One monitor control per power-supply channel. It holds the voltage, current and on/off delay
 * config values for hwChan on its PowerDevice, and converts them to and from Power.Channel and
 * PowerChanState objects. configure must run first: it casts the device to PowerDevice,
 * range-checks hwChan against the device's channel limits and derives shortName. The config
 * setters only store values; the write methods push them to the hardware through the device, and
 * the read methods query it.
 */
package org.galvirio.ccs.subsystem.power;

import org.galvirio.ccs.ConfigurationService;
import org.galvirio.ccs.Subsystem;
import org.galvirio.ccs.command.annotations.Command;
import org.galvirio.ccs.commons.annotations.ConfigurationParameter;
import org.galvirio.ccs.commons.annotations.ConfigurationParameterChanger;
import org.galvirio.ccs.commons.annotations.LookupField;
import org.galvirio.ccs.monitor.Control;
import org.galvirio.ccs.monitor.Device;
import org.galvirio.ccs.monitor.Monitor;
import org.galvirio.ccs.monitor.MonitorLogUtils;
import org.galvirio.ccs.subsystem.power.config.Power;
import org.galvirio.ccs.subsystem.power.data.PowerChanState;
import org.galvirio.ccs.subsystem.power.data.PowerException;
import org.galvirio.ccs.utilities.logging.Logger;

/**
 *
 * Provides reading and writing power monitor channel(s).
 *
 *  This corresponds to a single channel of the power supply
 *
 */
public class PowerControl extends Control {

    private static final Logger LOG = Logger.getLogger(PowerControl.class.getName());

    private static final String VOLTAGE = "voltage";
    private static final String CURRENT = "current";
    private static final String ON_DELAY = "onDelay";
    private static final String OFF_DELAY = "offDelay";

    @ConfigurationParameter(name=VOLTAGE, category="Power")
    private double voltage;
    @ConfigurationParameter(name=CURRENT, category="Power")
    private double current;
    @ConfigurationParameter(name=ON_DELAY, category="Power")
    private double onDelay;
    @ConfigurationParameter(name=OFF_DELAY, category="Power")
    private double offDelay;

    @LookupField(strategy= LookupField.Strategy.TOP)
    private Subsystem subs;

    private String shortName;

    /**
     * Set in configure; every read and write method goes through it.
     */
    private PowerDevice pDevc;

    @Override
    protected void configure(Monitor mon, Device devc) {
        super.configure(mon, devc);
        pDevc = (PowerDevice) devc;
        try {
            // Any exception from the min/max lookup is swallowed, so the range check is skipped
            // rather than failing configure.
            if (hwChan < pDevc.getMinChannel() || hwChan > pDevc.getMaxChannel()) {
                MonitorLogUtils.reportError(LOG, getName(), "hw channel number", hwChan);
            }
        } catch (Exception exc) {}

        // Keeps the last dot-separated part, e.g. "Power.PS1.ch3" gives "ch3"; a name with no dots
        // is kept whole.
        String [] parts = getName().split("\\.");
        shortName = parts[parts.length-1];
    }

    /**
     * Stores the value only; the hardware is not changed until writeVoltage or writeAll.
     */
    @ConfigurationParameterChanger
    public void setVoltage(double value) {
        voltage = value;
    }

    @Command(type = Command.CommandType.QUERY, description = "Gets the set voltage")
    public double getVoltage() {
        return voltage;
    }

    @ConfigurationParameterChanger
    public void setCurrent(double value) {
        current = value;
    }

    @Command(type = Command.CommandType.QUERY, description = "Gets the set current")
    public double getCurrent() {
        return current;
    }

    @ConfigurationParameterChanger
    public void setOnDelay(double value) {
        onDelay = value;
    }

    @Command(type = Command.CommandType.QUERY, description = "Gets the power-on delay")
    public double getOnDelay() {
        return onDelay;
    }

    @ConfigurationParameterChanger
    public void setOffDelay(double value) {
        offDelay = value;
    }

    @Command(type = Command.CommandType.QUERY, description = "Gets the power-off delay")
    public double getOffDelay() {
        return offDelay;
    }

    @Command(type = Command.CommandType.ACTION, description = "Changes the voltage")
    public void changeVoltage(double value) throws PowerException {
        pDevc.writeVoltage(value, hwChan);
    }

    /**
     * Modify configuration without upload
     * @param chan
     */
    void setConfig(Power.Channel chan) {
        // Changes go through the configuration service under this control's full name; nothing is
        // written to the hardware.
        ConfigurationService sce = subs.getConfigurationService();
        String name = getName();
        sce.change(name, VOLTAGE, chan.getVoltage());
        sce.change(name, CURRENT, chan.getCurrent());
        sce.change(name, ON_DELAY, chan.getOnDelay());
        sce.change(name, OFF_DELAY, chan.getOffDelay());
    }

    /**
     * Read configuration without querying the instrument
     * @return settings
     */
    Power.Channel getConfig() {
        // Builds the channel from stored values only, named by shortName, the same name getState
        // uses.
        Power.Channel chan = new Power.Channel();
        chan.setName(shortName);
        chan.setVoltage(voltage);
        chan.setCurrent(current);
        chan.setOnDelay(onDelay);
        chan.setOffDelay(offDelay);
        return chan;
    }

    /**
     * Get power state
     * @return power state
     */
    PowerChanState getState() {
        // State is 1 for on and 0 for off; on a PowerException voltage and current are 0 and state
        // is -1, so an unreadable channel is still listed.
        PowerChanState pwr = new PowerChanState();
        pwr.setName(shortName);
        try {
            pwr.setVoltage(readVoltage());
            pwr.setCurrent(readCurrent());
            pwr.setState(readOutput() ? 1 : 0);
        } catch (PowerException exc) {
            pwr.setVoltage(0);
            pwr.setCurrent(0);
            pwr.setState(-1);
        }
        return pwr;
    }

    /**
     * Write all settings out to the hardware
     */
    void writeAll() throws PowerException {
        // Written in the order voltage, current, on delay, off delay; the first PowerException
        // stops the rest.
        writeVoltage();
        writeCurrent();
        writeOnDelay();
        writeOffDelay();
    }

    /**
     * Write voltage to the hardware
     */
    void writeVoltage() throws PowerException {
        pDevc.writeVoltage(voltage, hwChan);
    }

    /**
     * Read voltage from the hardware
     * @return voltage
     */
    double readVoltage() throws PowerException {
        return pDevc.readVoltage(hwChan);
    }

    /**
     * Write current to the hardware
     */
    void writeCurrent() throws PowerException {
        pDevc.writeCurrent(current, hwChan);
    }

    /**
     * Read current from the hardware
     * @return current
     */
    double readCurrent() throws PowerException {
        return pDevc.readCurrent(hwChan);
    }

    /**
     * Write power-on delay to the hardware
     */
    void writeOnDelay() throws PowerException {
        pDevc.writeOnDelay(onDelay, hwChan);
    }

    /**
     * Write power-off delay to the hardware
     */
    void writeOffDelay() throws PowerException {
        pDevc.writeOffDelay(offDelay, hwChan);
    }

    /**
     * Write power state to the hardware (currently sets the output state)
     */
    void writeOutput(boolean value) throws PowerException {
        pDevc.writeOutput(value, hwChan);
    }

    /**
     * Read power state from the hardware (currently gets the output state)
     * @return power state
     */
    boolean readOutput() throws PowerException {
        return pDevc.readOutput(hwChan);
    }

    @Override
    public PowerDevice getDevice() {
        return pDevc;
    }
}
