/*
 * Drives one MKS 9XX vacuum gauge over a serial multidrop link and exposes it as a monitored
 * device with a set of operator commands. initDevice checks the configuration, builds the display
 * name used in log messages and registers three relay alerts per configured relay. initialize then
 * opens the driver, forces Torr units, checks the relay settings against relayTrip and marks the
 * device online. readChannel feeds monitoring from two hardware channels and counts read failures
 * shared by both, taking the device offline after five in a row. raiseAlarm and lowerAlarm share
 * activeAlerts, so each change of an alert's state is sent once.
 */
package org.galvirio.ccs.subsystem.vacuum;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.galvirio.ccs.bus.data.Alert;
import org.galvirio.ccs.bus.states.AlertState;
import org.galvirio.ccs.command.annotations.Argument;
import org.galvirio.ccs.command.annotations.Command;
import org.galvirio.ccs.commons.annotations.ConfigurationParameter;
import org.galvirio.ccs.drivers.ascii.Multidrop;
import org.galvirio.ccs.drivers.commons.DriverException;
import org.galvirio.ccs.drivers.mks.Model9XX;
import org.galvirio.ccs.monitor.Channel;
import org.galvirio.ccs.monitor.Device;
import org.galvirio.ccs.subsystem.common.ErrorUtils;
import org.galvirio.ccs.subsystem.vacuum.constants.RelayAlert;

/**
 * Handles an MKS model 9XX vacuum gauge.
 *
 * @config name the nominal CCS name
 * @config devcId the USB or serial device path
 * @config busAddr the RS-485 bus address
 * @config relayTrip the relay trip levels
 */
public class Mks9xxDevice extends Device {

    /**
     * Port or device path handed to the driver's open call; initDevice reports a configuration
     * error when it is null.
     */
    @ConfigurationParameter(name = "devcId", category = "Cryo", isFinal = true, units = "unitless", description = "vacuum gauge device ID")
    private volatile String devcId;

    /**
     * RS-485 address the driver uses on the shared line; this value applies unless it is
     * configured, and it also appears in fullName.
     */
    @ConfigurationParameter(name = "busAddr", category = "Cryo", isFinal = true, units = "unitless", description = "vacuum gauge bus address")
    private volatile int busAddr = 0xFD;

    /**
     * Expected trip level in Torr for each relay, index 0 for relay 1. The length, at most 3 (none
     * when unset), sets how many relays get alerts registered and checked, so it must be set before initDevice.
     */
    @ConfigurationParameter(name = "relayTrip", category = "Cryo", maxLength = 3, isFinal = true, units = "Torr", description = "vacuum gauge relay trip levels")
    private volatile double[] relayTrip;

    private final Multidrop.ConnType connType = Multidrop.ConnType.SERIAL;  // serial port connection type
    private final int baudRate = 9600;  // RS-485 baud rate

    private static final Logger LOG = Logger.getLogger(Mks9xxDevice.class.getName());

    /**
     * One driver instance serves this object for its whole life: initialize opens it, a failed
     * initialize or close shuts it, and a later initialize reopens the same instance.
     */
    private final Model9XX mks = new Model9XX();

    /**
     * Consecutive read failures, counted across both monitoring channels; any successful read and
     * any successful initialize reset it to zero.
     */
    private int errorCount = 0;
    /**
     * Set after the first failed connect so that repeated failures are logged only once; a
     * successful initialize clears it and so re-arms the log message.
     */
    private boolean initError = false;

    /**
     * Last state sent for each alert ID: true after an ALARM, false after a NOMINAL; an ID that
     * was never raised has no entry.
     */
    private final Map<String, Boolean> activeAlerts = new HashMap<>();

    @Override
    public void initDevice() {
        // The error is only reported here and the method goes on, so the name below is still built
        // with whatever devcId holds.
        if (devcId == null) {
            ErrorUtils.reportConfigError(LOG, name, "devcId", "is missing");
        }

        // This label is used in every log message of this class, including those from initialize,
        // so initDevice has to run first.
        fullName = "MKS model 9XX (" + devcId + ":" + busAddr + ")";

        // register alerts
        for (int rNum = 1; rNum <= (relayTrip == null ? 0 : relayTrip.length); rNum++) {
            alertService.registerAlert(RelayAlert.RELAY_DIRN_BAD.getAlert(name, rNum));
            alertService.registerAlert(RelayAlert.RELAY_NOT_ENAB.getAlert(name, rNum));
            alertService.registerAlert(RelayAlert.RELAY_TRIP_BAD.getAlert(name, rNum));
        }
    }

    @Override
    public void initialize() {
        try {
            // The limit is set back to 3 on every initialize, so a limit changed through
            // setRetryLimit lasts only until the next connect.
            mks.setRetryLimit(3);
            mks.open(connType, devcId, baudRate, busAddr);
            // The unit change sits between an unlock and a relock, so a successful initialize
            // leaves the gauge locked whatever lock state an operator left.
            mks.setLock(false);
            mks.setPressureUnit(Model9XX.Unit.TORR);
            mks.setLock(true);
            // Clearing the count here gives a device that readChannel took offline a fresh budget
            // of five failures once it reconnects.
            errorCount = 0;
            initSensors();
            // A DriverException from reading any relay setting aborts initialization just like a
            // failed open: setOnline(true) is not reached and the link is closed.
            checkRelays();
            LOG.log(Level.INFO, "Connected to {0}: model = {1}, serial no. = {2}", new Object[] {fullName, mks.getModel(), mks.getSerialNumber()});
            initError = false;
            setOnline(true);
        } catch (DriverException e) {
            // Example: three failed attempts in a row log one SEVERE message; after a success, the
            // next failure logs again.
            if (!initError) {
                LOG.log(Level.SEVERE, "Error connecting to {0}: {1}", new Object[] {fullName, e});
                initError = true;
            }
            try {
                // Closing releases the port so the next initialize can open it again; an error
                // from close is dropped so the connect error stays the one reported.
                mks.close();
            } catch (DriverException e2) {
                // ignore
            }
        }
    }

    @Override
    public void close() {
        try {
            // A failure here is only logged; the caller is never told that the close did not
            // succeed.
            mks.close();
        } catch (DriverException e) {
            LOG.log(Level.SEVERE, "Error disconnecting from {0}: {1}", new Object[] {fullName, e});
        }
    }

    @Override
    public double readChannel(Channel ch) {
        // NaN is returned while offline, after a failed read, and for any hardware channel other
        // than 0 or 1.
        double value = Double.NaN;

        if (isOnline()) {
            // HW channel 0 is the combined pressure, 1 is the sensor dose
            switch (ch.getHwChan()) {
                case 0:
                    try {
                        value = mks.readPressure(Model9XX.Sensor.COMB4);
                        errorCount = 0;
                    } catch (DriverException e) {
                        LOG.log(Level.SEVERE, "Error reading pressure from {0}: {1}", new Object[] {fullName, e});
                        // The counter is shared with channel 1, so failures alternating between
                        // the two channels still add up. Four failures followed by one good read
                        // bring it back to 0. A fifth failure in a row sets the device offline,
                        // and later calls return NaN until initialize sets it online again.
                        if (++errorCount >= 5) {
                            setOnline(false);
                        }
                    }
                    break;
                case 1:
                    try {
                        value = mks.getSensorDose();
                        errorCount = 0;
                    } catch (DriverException e) {
                        LOG.log(Level.SEVERE, "Error reading sensor dose from {0}: {1}", new Object[] {fullName, e});
                        if (++errorCount >= 5) {
                            setOnline(false);
                        }
                    }
                    break;
                default:
                    LOG.log(Level.SEVERE, "Invalid readchannel HW chan passed in.");
                    break;
            }
        }

        return value;
    }

    // Check relay settings
    private void checkRelays() throws DriverException {

        // Relay N is checked against relayTrip[N-1] for N from 1 to the array length, which are
        // the same relays initDevice registered alerts for.
        for (int rNum = 1; rNum <= (relayTrip == null ? 0 : relayTrip.length); rNum++) {
            // check direction
            Model9XX.Direction dirn = mks.getRelayDirection(rNum);
            // Only the BELOW direction counts as correct; any other value the driver returns
            // raises the alarm.
            if (dirn != Model9XX.Direction.BELOW) {
                raiseAlarm(RelayAlert.RELAY_DIRN_BAD.getAlert(name, rNum), String.format("%s relay %s direction is %s", name, rNum, dirn));
            } else {
                lowerAlarm(RelayAlert.RELAY_DIRN_BAD.getAlert(name, rNum), String.format("%s relay %s direction is %s", name, rNum, dirn));
            }
            // check enable state
            Model9XX.Enable enable = mks.getRelayEnable(rNum);
            // Only OFF raises the alarm; every other enable value clears it.
            if (enable == Model9XX.Enable.OFF) {
                raiseAlarm(RelayAlert.RELAY_NOT_ENAB.getAlert(name, rNum), String.format("%s relay %s enable is %s", name, rNum, enable));
            } else {
                lowerAlarm(RelayAlert.RELAY_NOT_ENAB.getAlert(name, rNum), String.format("%s relay %s enable is %s", name, rNum, enable));
            }
            // check trip point
            double trip = mks.getRelayTrip(rNum);
            // This is exact double equality, so a readback differing in any digit from the
            // configured value, such as 1.00001E-4 against 1.0E-4, raises the alarm.
            if (trip != relayTrip[rNum - 1]) {
                raiseAlarm(RelayAlert.RELAY_TRIP_BAD.getAlert(name, rNum), String.format("%s relay %s trip point (%.5g) should be %.5g", name, rNum, trip, relayTrip[rNum - 1]));
            } else {
                lowerAlarm(RelayAlert.RELAY_TRIP_BAD.getAlert(name, rNum), String.format("%s relay %s trip point is %.5g", name, rNum, trip));
            }
        }
    }

    // Raise an alarm if it is not already active
    private void raiseAlarm(Alert alert, String cause) {
        // Values stored in the map are autoboxed through Boolean.valueOf, so the identity test
        // against Boolean.TRUE matches them; a missing entry gives null and counts as not active.
        Boolean active = activeAlerts.get(alert.getAlertId());
        // An alarm that is already active is not sent again, so repeated checks that find the same
        // fault send one alert.
        if (active != Boolean.TRUE) {
            alertService.raiseAlert(alert, AlertState.ALARM, cause);
            activeAlerts.put(alert.getAlertId(), true);
        }
    }

    // Clear an alarm if the current state is "alarm"
    private void lowerAlarm(Alert alert, String cause) {
        Boolean active = activeAlerts.get(alert.getAlertId());
        // An alert that was never raised, or is already cleared, gets no NOMINAL message, so a
        // relay that is fine at its first check sends nothing.
        if (active == Boolean.TRUE) {
            alertService.raiseAlert(alert, AlertState.NOMINAL, cause);
            activeAlerts.put(alert.getAlertId(), false);
        }
    }

    /**
     * readChannel always reads the combined COMB4 value, while this command lets the caller pick
     * any sensor; its driver errors go to the caller and do not count toward going offline.
     */
    @Command(type = Command.CommandType.QUERY, level = 0, description = "Read the pressure")
    public double readPressure(@Argument(description = "Sensor name") Model9XX.Sensor sensor) throws DriverException {
        return mks.readPressure(sensor);
    }

    @Command(type = Command.CommandType.QUERY, level = 0, description = "Read the Micropirani temperature")
    public double readTemperature() throws DriverException {
        return mks.readTemperature();
    }

    @Command(type = Command.CommandType.QUERY, level = 0, description = "Get a relay trip point")
    public double getRelayTrip(@Argument(description = "Relay number") int relay) throws DriverException {
        return mks.getRelayTrip(relay);
    }

    @Command(type = Command.CommandType.QUERY, level = 0, description = "Get a relay hysteresis value")
    public double getRelayHyst(int relay) throws DriverException {
        return mks.getRelayHyst(relay);
    }

    @Command(type = Command.CommandType.QUERY, level = 0, description = "Get a relay trip direction")
    public Model9XX.Direction getRelayDirection(@Argument(description = "Relay number") int relay) throws DriverException {
        return mks.getRelayDirection(relay);
    }

    @Command(type = Command.CommandType.QUERY, level = 0, description = "Get a relay enabled state")
    public Model9XX.Enable getRelayEnable(@Argument(description = "Relay number") int relay) throws DriverException {
        return mks.getRelayEnable(relay);
    }

    @Command(type = Command.CommandType.QUERY, level = 0, description = "Get whether a relay is active")
    public boolean isRelayActive(@Argument(description = "Relay number") int relay) throws DriverException {
        return mks.isRelayActive(relay);
    }

    @Command(type = Command.CommandType.QUERY, level = 0, description = "Get an analog output setting")
    public String getAnalogOut(@Argument(description = "Channel number") int chan) throws DriverException {
        return mks.getAnalogOut(chan);
    }

    @Command(type = Command.CommandType.QUERY, level = 0, description = "Get the calibration gas")
    public Model9XX.Gas getCalibrationGas() throws DriverException {
        return mks.getCalibrationGas();
    }

    @Command(type = Command.CommandType.QUERY, level = 0, description = "Get the device type")
    public String getDeviceType() throws DriverException {
        return mks.getDeviceType();
    }

    @Command(type = Command.CommandType.QUERY, level = 0, description = "Get the firmware version")
    public String getFirmwareVersion() throws DriverException {
        return mks.getFirmwareVersion();
    }

    @Command(type = Command.CommandType.QUERY, level = 0, description = "Get the hardware version")
    public String getHardwareVersion() throws DriverException {
        return mks.getHardwareVersion();
    }

    @Command(type = Command.CommandType.QUERY, level = 0, description = "Get the manufacturer")
    public String getManufacturer() throws DriverException {
        return mks.getManufacturer();
    }

    @Command(type = Command.CommandType.QUERY, level = 0, description = "Get the model")
    public String getModel() throws DriverException {
        return mks.getModel();
    }

    @Command(type = Command.CommandType.QUERY, level = 0, description = "Get the part number")
    public String getPartNumber() throws DriverException {
        return mks.getPartNumber();
    }

    @Command(type = Command.CommandType.QUERY, level = 0, description = "Get the serial number")
    public String getSerialNumber() throws DriverException {
        return mks.getSerialNumber();
    }

    @Command(type = Command.CommandType.QUERY, level = 0, description = "Get the transducer time on (hours)")
    public int getTimeOn() throws DriverException {
        return mks.getTimeOn();
    }

    @Command(type = Command.CommandType.QUERY, level = 0, description = "Get the sensor time on (hours)")
    public int getSensorTimeOn() throws DriverException {
        return mks.getSensorTimeOn();
    }

    @Command(type = Command.CommandType.QUERY, level = 0, description = "Get the sensor pressure dose")
    public double getSensorDose() throws DriverException {
        return mks.getSensorDose();
    }

    @Command(type = Command.CommandType.QUERY, level = 0, description = "Get the transducer status")
    public String getTransStatus() throws DriverException {
        return mks.getTransStatus();
    }

    @Command(type = Command.CommandType.QUERY, level = 0, description = "Get the pressure unit")
    public Model9XX.Unit getPressureUnit() throws DriverException {
        return mks.getPressureUnit();
    }

    @Command(type = Command.CommandType.QUERY, level = 0, description = "Get the baud rate")
    public int getBaudRate() throws DriverException {
        return mks.getBaudRate();
    }

    @Command(type = Command.CommandType.QUERY, level = 0, description = "Get the user tag")
    public String getUserTag() throws DriverException {
        return mks.getUserTag();
    }

    @Command(type = Command.CommandType.QUERY, level = 0, description = "Get the switch enabled state")
    public boolean isSwitchEnabled() throws DriverException {
        return mks.isSwitchEnabled();
    }

    @Command(type = Command.CommandType.QUERY, level = 0, description = "Get the RS-485 delayed response state")
    public boolean isResponseDelayed() throws DriverException {
        return mks.isResponseDelayed();
    }

    @Command(type = Command.CommandType.QUERY, level = 0, description = "Get the relay trip delayed state")
    public boolean isRelayDelayed() throws DriverException {
        return mks.isRelayDelayed();
    }

    @Command(type = Command.CommandType.QUERY, level = 0, description = "Get the identify state")
    public boolean isIdentifying() throws DriverException {
        return mks.isIdentifying();
    }

    @Command(type = Command.CommandType.QUERY, level = 0, description = "Get the atmospheric pressure calibration factor")
    public double getAtmospheric() throws DriverException {
        return mks.getAtmospheric();
    }

    @Command(type = Command.CommandType.QUERY, level = 0, description = "Get the MicroPirani auto zero limit")
    public double getAutoZeroLimit() throws DriverException {
        return mks.getAutoZeroLimit();
    }

    @Command(type = Command.CommandType.QUERY, level = 0, description = "Get the cold cathode full-scale pressure calibration factor")
    public double getFullScale() throws DriverException {
        return mks.getFullScale();
    }

    @Command(type = Command.CommandType.QUERY, level = 0, description = "Get cold cathode turn-on pressure")
    public double getOnPressureCC() throws DriverException {
        return mks.getOnPressureCC();
    }

    @Command(type = Command.CommandType.QUERY, level = 0, description = "Get cold cathode turn-off pressure")
    public double getOffPressureCC() throws DriverException {
        return mks.getOffPressureCC();
    }

    @Command(type = Command.CommandType.QUERY, level = 0, description = "Get the low integration pressure")
    public double getLowIntPressure() throws DriverException {
        return mks.getLowIntPressure();
    }

    @Command(type = Command.CommandType.QUERY, level = 0, description = "Get the high integration pressure")
    public double getHighIntPressure() throws DriverException {
        return mks.getHighIntPressure();
    }

    @Command(type = Command.CommandType.QUERY, level = 0, description = "Get cold cathode auto power state")
    public boolean isCCAutoPowerOn() throws DriverException {
        return mks.isCCAutoPowerOn();
    }

    @Command(type = Command.CommandType.QUERY, level = 0, description = "Get cold cathode power state")
    public boolean isCCPowerOn() throws DriverException {
        return mks.isCCPowerOn();
    }

    @Command(type = Command.CommandType.QUERY, level = 0, description = "Get cold cathode protection delay")
    public int getCCProtDelay() throws DriverException {
        return mks.getCCProtDelay();
    }

    @Command(type = Command.CommandType.QUERY, level = 0, description = "Get cold cathode pressure dose limit")
    public double getSensorDoseLimit() throws DriverException {
        return mks.getSensorDoseLimit();
    }

    @Command(type = Command.CommandType.QUERY, level = 0, description = "Get read buffer contents")
    public String getReadBuffer() throws DriverException {
        return mks.getReadBuffer();
    }

    @Command(type = Command.CommandType.QUERY, level = 0, description = "Format read buffer contents")
    public String formatReadBuffer() throws DriverException {
        return mks.formatReadBuffer();
    }

    @Command(type = Command.CommandType.ACTION, level = 50, description = "Set read timeout")
    public void setTimeout(@Argument(description = "The timeout (secs)") double timeout) throws DriverException {
        mks.setTimeout(timeout);
    }

    @Command(type = Command.CommandType.QUERY, level = 0, description = "Get command retry limit")
    public int getRetryLimit() {
        return mks.getRetryLimit();
    }

    @Command(type = Command.CommandType.ACTION, level = 50, description = "Set command retry limit")
    public void setRetryLimit(@Argument(description = "The retry limit") int limit) {
        // The new limit holds only until the next initialize, which sets it back to 3.
        mks.setRetryLimit(limit);
    }

    @Command(type = Command.CommandType.QUERY, level = 0, description = "Get command retry count")
    public int getRetryCount() {
        return mks.getRetryCount();
    }

    @Command(type = Command.CommandType.ACTION, level = 50, description = "Clear command retry count")
    public void clearRetryCount() {
        mks.clearRetryCount();
    }

    // ----------------------------------------------------------------------
    // Protected Commands
    // ----------------------------------------------------------------------
    @Command(type = Command.CommandType.ACTION, level = 50, description = "lock|unlock gauge changes")
    public void setLock(@Argument(description = "") boolean locked) {
        // An unlock made here stays in effect until the next successful initialize, which relocks
        // the gauge.
        try {
            mks.setLock(locked);
        } catch (DriverException e) {
            // The failure is only logged, so the command returns normally and the caller cannot
            // tell that the lock state did not change.
            LOG.log(Level.SEVERE, "setLock() failed on {0}: {1}", new Object[] {fullName, e});
        }
    }

    @Command(type = Command.CommandType.ACTION, level = 50, description = "Enable or disable and turn off Cold Cathode auto control")
    public void setCCAutoPower(@Argument(description = "true or false") boolean on) {
        try {
            // As in setLock, a DriverException is logged and swallowed instead of being passed to
            // the caller.
            mks.setCCAutoPower(on);
        } catch (DriverException e) {
            LOG.log(Level.SEVERE, "setCCAutoPower() failed on {0}: {1}", new Object[] {fullName, e});
        }
    }

}
