/*
 * Keeps one ion pump channel's voltage setting and current and power limits as configuration
 * parameters, and pushes them to the hardware through the parent IonPumpDevice. configure must run
 * first, because it binds the device and derives the short name that getConfig uses. Each setter
 * stores its value and writes it only while the device is online; otherwise the stored value waits
 * until the device connects and writes all three settings itself. setConfig and getConfig move the
 * three values to and from a VacuumConfig.Channel, with setConfig going through the configuration
 * service by parameter name.
 */
package org.galvirio.ccs.subsystem.vacuum;

import java.util.logging.Logger;

import org.galvirio.ccs.ConfigurationService;
import org.galvirio.ccs.command.annotations.Command;
import org.galvirio.ccs.commons.annotations.ConfigurationParameter;
import org.galvirio.ccs.commons.annotations.ConfigurationParameterChanger;
import org.galvirio.ccs.commons.annotations.LookupField;
import org.galvirio.ccs.monitor.Control;
import org.galvirio.ccs.monitor.Device;
import org.galvirio.ccs.monitor.Monitor;
import org.galvirio.ccs.subsystem.common.ErrorUtils;
import org.galvirio.ccs.subsystem.pathfinder.data.VacuumException;
import org.galvirio.ccs.subsystem.vacuum.config.VacuumConfig;

public class IonPumpControl extends Control {

    /**
     * These names tie each annotated field below to the keys that setConfig passes to the
     * configuration service; renaming one breaks that link.
     */
    private static final String VOLTAGE = "voltage";
    private static final String CURRENT = "current";
    private static final String POWER = "power";

    @ConfigurationParameter(name = VOLTAGE, category = "Cryo", units = "V", description = "ion pump voltage setting")
    private volatile double voltage;
    @ConfigurationParameter(name = CURRENT, category = "Cryo", units = "A", description = "ion pump current limit")
    private volatile double current;
    @ConfigurationParameter(name = POWER, category = "Cryo", units = "VA", description = "ion pump power limit")
    private volatile double power;

    /**
     * Used only by setConfig, so setConfig needs this lookup to be filled first.
     */
    @LookupField(strategy = LookupField.Strategy.TREE)
    private ConfigurationService sce;

    private static final Logger LOG = Logger.getLogger(IonPumpControl.class.getName());

    /**
     * Last dot-separated part of the full name, set in configure and written into the config by
     * getConfig.
     */
    private String shortName;

    /**
     * The configured device cast to the ion pump type; null until configure runs, which the
     * setters check before writing.
     */
    private IonPumpDevice pDevc;

    @Override
    public void configure(Monitor mon, Device devc) {
        super.configure(mon, devc);
        // The cast fails if this control is attached to any other kind of device.
        pDevc = (IonPumpDevice) devc;
        try {
            // The device has nine supplies numbered 0 to 8, so any other hardware channel is
            // reported, and whatever exception that raises is rethrown unchecked to abort
            // configuration.
            if (hwChan < 0 || hwChan >= 9) {
                ErrorUtils.reportChannelError(LOG, getName(), "hw channel number", hwChan);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        // For example, a name "vac.IonPumps.CIP1" gives the short name "CIP1"; a name with no dots
        // is used whole.
        String[] parts = getName().split("\\.");
        shortName = parts[parts.length - 1];
    }

    /**
     * Set the ion pump channel voltage.
     *
     * @param newVoltage the new value
     * @throws org.galvirio.ccs.subsystem.pathfinder.data.VacuumException if an error
     * occurs
     */
    @ConfigurationParameterChanger
    public void setVoltage(double newVoltage) throws VacuumException {
        // The value is stored even when the write is skipped or fails, so the next connect or
        // writeAll sends it.
        voltage = newVoltage;
        if (pDevc != null && pDevc.isOnline()) {
            writeVoltage();
        }
    }

    /**
     * Get the ion pump channel voltage.
     *
     * @return the voltage setting
     */
    @Command(type = Command.CommandType.QUERY,
            description = "Gets the set voltage")
    public double getVoltage() {
        return voltage;
    }

    /**
     * Set the ion pump channel current limit.
     *
     * @param newCurrent the new value
     * @throws org.galvirio.ccs.subsystem.pathfinder.data.VacuumException if an error
     * occurs
     */
    @ConfigurationParameterChanger
    public void setCurrent(double newCurrent) throws VacuumException {
        current = newCurrent;
        if (pDevc != null && pDevc.isOnline()) {
            writeCurrent();
        }
    }

    /**
     * Get the ion pump channel current limit.
     *
     * @return the current limit
     */
    @Command(type = Command.CommandType.QUERY,
            description = "Gets the set current")
    public double getCurrent() {
        return current;
    }

    /**
     * Set the ion pump channel power limit.
     *
     * @param newPower the new value
     * @throws org.galvirio.ccs.subsystem.pathfinder.data.VacuumException if an error
     * occurs
     */
    @ConfigurationParameterChanger
    public void setPower(double newPower) throws VacuumException {
        power = newPower;
        if (pDevc != null && pDevc.isOnline()) {
            writePower();
        }
    }

    /**
     * Get the ion pump channel power limit.
     *
     * @return the power limit
     */
    @Command(type = Command.CommandType.QUERY,
            description = "Gets the power")
    public double getPower() {
        return power;
    }

    @Command(type = Command.CommandType.ACTION,
            description = "Changes the voltage")
    public void changeVoltage(double newVoltage) throws VacuumException {
        // Writes straight to the hardware without changing the stored voltage, so a later
        // reconnect or writeAll sends the configured value again.
        pDevc.setVoltage(hwChan, newVoltage);
    }

    void setConfig(VacuumConfig.Channel chan) {
        String name = getName();
        // Each change names this control and one parameter, so all three values come from the
        // given channel config.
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
     * Sends the three stored values in order and stops at the first write that throws.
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

    /**
     * Unlike the setters, these calls do not check whether the device is online before reaching
     * the hardware.
     */
    void powerOn() throws VacuumException {
        pDevc.powerOn(hwChan);
    }

    void powerOff() throws VacuumException {
        pDevc.powerOff(hwChan);
    }
}
