/*
 * Runs a TwisTorr turbo pump controller as a monitored device, reading its flags and numbers into
 * channels and offering pump and vent-valve commands. initDevice checks the configured port and
 * model and builds the name used in log messages, and initialize then opens the driver and marks
 * the device online. checkChannel turns each channel's type and subtype into the pair of indices
 * that readChannel later uses to pick the driver item. Each opening of the vent valve schedules
 * one timer task that shuts it after the requested pulses, and any newer open or close replaces
 * that task.
 */
package org.galvirio.ccs.subsystem.common.devices.turbopump;

import java.util.Timer;
import java.util.TimerTask;

import org.galvirio.ccs.command.annotations.Command;
import org.galvirio.ccs.commons.annotations.ConfigurationParameter;
import org.galvirio.ccs.drivers.commons.DriverException;
import org.galvirio.ccs.drivers.twistorr.TwisTorr;
import org.galvirio.ccs.monitor.Channel;
import org.galvirio.ccs.monitor.Device;
import org.galvirio.ccs.monitor.MonitorLogUtils;

/**
 * A TwisTorr turbo pump controller of a given model, on the serial port {@code devcId}. A channel
 * reads a flag (type "Bool") or a number (type "Numeric") of the controller, its subtype naming
 * the item. The vent valve is opened for a number of pulses of one second each, then shut.
 */
public class TwisTorrDevice extends Device {

    /**
     * One pulse lasts this long, so 3 pulses shut the valve 3000 ms after it opens.
     */
    private static final long PULSE_MILLIS = 1000;

    @ConfigurationParameter(isFinal = true, description = "serial port")
    protected volatile String devcId;

    private final TwisTorr turbo = new TwisTorr();
    private TwisTorr.CntlrModels model;
    private volatile int ventPulseCnt = 1;
    /**
     * A daemon timer, so it does not keep the JVM running; its single thread runs every close
     * task.
     */
    private final Timer ventTimer = new Timer(true);
    /**
     * The pending close task, or null; it is read and replaced only while holding this device's
     * lock.
     */
    private TimerTask ventClose;

    public void setModel(TwisTorr.CntlrModels model) {
        this.model = model;
    }

    @Override
    protected void initDevice() {
        if (devcId == null) {
            MonitorLogUtils.reportConfigError(log, name, "devcId", "is missing");
        }
        if (model == null) {
            MonitorLogUtils.reportConfigError(log, name, "model", "is missing");
        }
        fullName = "TwisTorr " + model + " (" + devcId + ")";
    }

    @Override
    protected void initialize() {
        try {
            turbo.open(model, devcId);
            setOnline(true);
            initSensors();
            log.info("Connected to " + fullName);
        } catch (DriverException e) {
            // A failed connection is logged only until inited becomes true, which happens below on
            // success or failure, so later retries fail quietly.
            if (!inited) {
                log.error("Error connecting to " + fullName + ": " + e);
            }
            // Releases a partly opened connection; a DriverException from close is ignored.
            close();
        }
        inited = true;
    }

    @Override
    protected void close() {
        try {
            turbo.close();
        } catch (DriverException e) {
            // already closed
        }
    }

    @Override
    protected int[] checkChannel(Channel ch) throws Exception {
        try {
            // Bool gives {0, CmndBool ordinal} and Numeric gives {1, CmndNumeric ordinal};
            // readChannel reads these back through getType and getSubType. An unknown subtype
            // makes valueOf throw IllegalArgumentException, which is reported as a subtype error,
            // and any other type is reported as a type error. Both cases return null.
            if (ch.getTypeStr().equals("Bool")) {
                return new int[]{0, TwisTorr.CmndBool.valueOf(ch.getSubTypeStr()).ordinal()};
            } else if (ch.getTypeStr().equals("Numeric")) {
                return new int[]{1, TwisTorr.CmndNumeric.valueOf(ch.getSubTypeStr()).ordinal()};
            }
            MonitorLogUtils.reportError(log, ch.getPath(), "type", ch.getTypeStr());
        } catch (IllegalArgumentException e) {
            MonitorLogUtils.reportError(log, ch.getPath(), "subtype", ch.getSubTypeStr());
        }
        return null;
    }

    @Override
    protected double readChannel(Channel ch) {
        try {
            // Type 0 reads a flag as 1 or 0, and any other type reads a number.
            return ch.getType() == 0 ? (turbo.readBool(TwisTorr.CmndBool.values()[ch.getSubType()]) ? 1 : 0)
                    : turbo.readNumeric(TwisTorr.CmndNumeric.values()[ch.getSubType()]);
        } catch (DriverException e) {
            log.error("Error reading " + ch.getPath() + ": " + e);
            // A failed read marks the device offline and gives NaN instead of a value.
            setOnline(false);
            return Double.NaN;
        }
    }

    @Command(type = Command.CommandType.ACTION, description = "Start turbo pump")
    public void startTurboPump() throws DriverException {
        turbo.writeBool(TwisTorr.CmndBool.START_STOP, true);
    }

    @Command(type = Command.CommandType.ACTION, description = "Stop turbo pump")
    public void stopTurboPump() throws DriverException {
        turbo.writeBool(TwisTorr.CmndBool.START_STOP, false);
    }

    @Command(type = Command.CommandType.QUERY, description = "Get pump status")
    public TwisTorr.PumpStatus readTurboStatus() throws DriverException {
        // The status number is used as an index into PumpStatus, so a number outside its range
        // throws ArrayIndexOutOfBoundsException.
        return TwisTorr.PumpStatus.values()[turbo.readNumeric(TwisTorr.CmndNumeric.STATUS)];
    }

    @Command(type = Command.CommandType.QUERY, description = "Get whether the vent valve is open")
    public boolean isVentValveOpen() throws DriverException {
        return turbo.readBool(TwisTorr.CmndBool.VENTVALVE_OPEN);
    }

    /** Opens the vent valve for one pulse. */
    public void timedPulseVentValve() throws DriverException {
        openVentValve(1);
    }

    @Command(type = Command.CommandType.ACTION, description = "Open the vent valve for the set number of pulses")
    public void timedOpenVentValve() throws DriverException {
        openVentValve(ventPulseCnt);
    }

    @Command(type = Command.CommandType.ACTION, description = "Set the number of pulses the vent valve opens for")
    public void setVentPulseCnt(int count) {
        ventPulseCnt = count;
    }

    @Command(type = Command.CommandType.ACTION, description = "Close the vent valve")
    public synchronized void closeVentValve() throws DriverException {
        if (ventClose != null) {
            ventClose.cancel();
            ventClose = null;
        }
        turbo.writeBool(TwisTorr.CmndBool.VENTVALVE_OPEN, false);
    }

    private synchronized void openVentValve(int pulses) throws DriverException {
        // Cancels any earlier close task and shuts the valve first, so each open starts its full
        // pulse time from now.
        closeVentValve();
        turbo.writeBool(TwisTorr.CmndBool.VENTVALVE_OPEN, true);
        ventClose = new TimerTask() {
            @Override
            public void run() {
                synchronized (TwisTorrDevice.this) {
                    // cancel cannot stop a task that is already waiting on the lock, so a task
                    // that has been replaced returns here without shutting the new opening.
                    if (ventClose != this) {
                        return;
                    }
                    try {
                        closeVentValve();
                    } catch (DriverException e) {
                        log.error("Error closing the vent valve of " + fullName + ": " + e);
                    }
                }
            }
        };
        // A negative count is treated as 0 and shuts the valve at once; 5 pulses give 5 × 1000 =
        // 5000 ms, computed as a long.
        ventTimer.schedule(ventClose, Math.max(pulses, 0) * PULSE_MILLIS);
    }
}
