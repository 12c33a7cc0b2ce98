/*
 * Represents one ion pump channel: its voltage, current and power setpoints are kept as
 * configuration parameters and sent to the IonPumpDevice on hardware channel hwChan. configure
 * must run first, since it captures the device and derives the short name. The setters store a
 * value and only write it while the device is online; when the device connects,
 * IonPumpDevice.initialize pushes the stored values through writeVoltage, writeCurrent and
 * writePower. setConfig and getConfig convert between these parameters and a VacuumConfig.Channel.
 */
package org.galvirio.ccs.subsystem.pathfinder;

import org.galvirio.ccs.ConfigurationService;
import org.galvirio.ccs.command.annotations.Command;
import org.galvirio.ccs.commons.annotations.ConfigurationParameter;
import org.galvirio.ccs.commons.annotations.ConfigurationParameterChanger;
import org.galvirio.ccs.commons.annotations.LookupField;
import org.galvirio.ccs.monitor.Control;
import org.galvirio.ccs.monitor.Device;
import org.galvirio.ccs.monitor.Monitor;
import org.galvirio.ccs.monitor.MonitorLogUtils;
import org.galvirio.ccs.subsystem.pathfinder.data.VacuumException;
import org.galvirio.ccs.subsystem.vacuum.config.VacuumConfig;
import org.galvirio.ccs.utilities.logging.Logger;

/**
 * Defines the ion pump channel information which is used to maintain state
 * on the database and for communication with the controllers.
 *
 */
public class IonPumpControl extends Control {

    /**
     * Parameter names shared by the annotations and by the sce.change calls in setConfig, so both
     * address the same parameters.
     */
    private static final String VOLTAGE = "voltage";
    private static final String CURRENT = "current";
    private static final String POWER = "power";
    
    @ConfigurationParameter(name = VOLTAGE, category = "Cryo")
    private volatile double voltage;

    @ConfigurationParameter(name = CURRENT, category = "Cryo")
    private volatile double current;

    @ConfigurationParameter(name = POWER, category = "Cryo")
    private volatile double power;

    @LookupField(strategy = LookupField.Strategy.TREE)
    private ConfigurationService sce;

    private static final Logger LOG = Logger.getLogger(IonPumpControl.class.getName());

    private String shortName;
    private IonPumpDevice pDevc;

    @Override
    public void configure(Monitor mon, Device devc) {
        super.configure(mon, devc);
        // The cast throws ClassCastException if this control is attached to any other device type.
        pDevc = (IonPumpDevice)devc;
        try {
            // Valid channels are 0 to 8, the same range IonPumpDevice.checkChannel enforces.
            // Anything thrown while reporting is rethrown, so configuration stops.
            if (hwChan < 0 || hwChan >= 9) {
                MonitorLogUtils.reportError(LOG, getName(), "hw channel number", hwChan);
            }
        }
        catch (Exception ex) {
            throw new RuntimeException(ex);
        }

        // The short name is the last dot-separated part of the full name, e.g. "Pumps.IP1" gives
        // "IP1"; a name without dots is used whole.
        String[] parts = getName().split("\\.");
        shortName = parts[parts.length-1];
    }
    
    @ConfigurationParameterChanger
    public void setVoltage(double value) throws VacuumException {
        voltage = value;
        // When the device is offline the value is only stored; it reaches hardware when initialize
        // next writes the setpoints.
        if (pDevc != null && pDevc.isOnline()) {
            writeVoltage();
        }
    }

    @Command(type = Command.CommandType.QUERY, description = "Gets the set voltage")
    public double getVoltage() {
        return voltage;
    }

    @ConfigurationParameterChanger
    public void setCurrent(double value) throws VacuumException {
        current = value;
        if (pDevc != null && pDevc.isOnline()) {
            writeCurrent();
        }
    }

    @Command(type = Command.CommandType.QUERY, description = "Gets the set current")
    public double getCurrent() {
        return current;
    }

    @ConfigurationParameterChanger
    public void setPower(double value) throws VacuumException {
        power = value;
        if (pDevc != null && pDevc.isOnline()) {
            writePower();
        }
    }

    @Command(type = Command.CommandType.QUERY, description = "Gets the power")
    public double getPower() {
        return power;
    }

    @Command(type = Command.CommandType.ACTION, description = "Changes the voltage")
    public void changeVoltage(double value) throws VacuumException {
        // Writes straight to hardware without updating the stored voltage, so getVoltage and
        // getConfig still report the previous setpoint.
        pDevc.setVoltage(hwChan, value);
    }

    // Functions for dealing with configuration
    void setConfig(VacuumConfig.Channel chan) {
        String name = this.getName();
        // Goes through the configuration service rather than assigning the fields, so the new
        // values are recorded as configuration changes.
        sce.change(name, VOLTAGE, chan.getVoltage());
        sce.change(name, CURRENT, chan.getCurrent());
        sce.change(name, POWER, chan.getPower());
    
    }
    
    VacuumConfig.Channel getConfig() {
        VacuumConfig.Channel chan = new VacuumConfig.Channel();
        chan.setName(shortName);
        chan.setVoltage(voltage);
        chan.setCurrent(current);
        chan.setPower(power);
        return chan;
    }
    
    /**
     * Writes in order voltage, current, power; the first failure propagates and skips the rest.
     */
    void writeAll() throws Exception {
        writeVoltage();
        writeCurrent();
        writePower();
    }
    
    void writeVoltage() throws VacuumException {
        pDevc.setVoltage(hwChan, voltage);
    }
    
    void writeCurrent() throws VacuumException {
        pDevc.setCurrent(hwChan, current);
    }
    
    void writePower() throws VacuumException {
        pDevc.setPower(hwChan, power);
    }

    @Command(type = Command.CommandType.ACTION, description = "power on the ion pump")
    public void powerOn() throws VacuumException {
        pDevc.powerOn(hwChan);
    }
    
    @Command(type = Command.CommandType.ACTION, description = "power off the ion pump")
    public void powerOff() throws VacuumException {
        pDevc.powerOff(hwChan);
    }
}
