package org.galvirio.ccs.subsystem.refrig;

import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.galvirio.ccs.bus.data.Alert;
import org.galvirio.ccs.bus.states.AlertState;
import org.galvirio.ccs.command.annotations.Argument;
import org.galvirio.ccs.command.annotations.Command;
import org.galvirio.ccs.commons.annotations.ConfigurationParameter;
import org.galvirio.ccs.drivers.commons.DriverException;
import org.galvirio.ccs.drivers.yaskawa.A1000;
import org.galvirio.ccs.monitor.Channel;
import org.galvirio.ccs.monitor.Device;
import org.galvirio.ccs.subsystem.common.ErrorUtils;
import org.galvirio.ccs.subsystem.refrig.constants.VfdState;
import org.galvirio.ccs.subsystem.refrig.data.RefrigException;

/**
 * An RS-485 serial device for a Yaskawa A1000 Variable Frequency Drive. Built
 * on the A1000 class.
 */
public class A1000Device extends Device {

    /* Device channel numbers */
    public static final int CHAN_FREQUENCY = 0;
    /**
     * These are the hardware channel numbers handled by readChannel. NUM_CHANS must stay one more
     * than the highest of them for the range test in checkChannel.
     */
    public static final int CHAN_CURRENT = 1;
    public static final int CHAN_VOLTAGE = 2;
    public static final int CHAN_TEMPERATURE = 3;
    public static final int NUM_CHANS = 4;

    /* Configurable parameters */
    /**
     * Device name of the serial line
     */
    @ConfigurationParameter(category = "Device", isFinal = true, units = "unitless", description = "Device name of the serial line")
    private volatile String devcName;
    /**
     * The serial line baud rate (0 = driver default)
     */
    @ConfigurationParameter(category = "Device", isFinal = true, units = "unitless", description = "The serial line baud rate (0 = driver default)")
    private volatile int baudRate = 0;
    /**
     * RS-485 address of VFD controller (0 = driver default)
     */
    @ConfigurationParameter(category = "Device", isFinal = true, units = "unitless", description = "RS-485 address of VFD controller (0 = driver default)")
    private volatile int address = 0;

    /* Static variables */
    private static final Logger LOG = Logger.getLogger(A1000Device.class.getName());

    /* Other instance variables */
    /**
     * The A1000 object for this device
     */
    private final A1000 a1000 = new A1000();
    /**
     * The associated compressor name, used in alert names and descriptions
     */
    private String compName;
    /**
     * Whether a connection error has already been logged, so that it is not
     * logged again on every retry
     */
    private boolean initError = false;
    /**
     * Current fault code, 0 means no fault
     */
    private int faultCode = 0;
    /**
     * Current alarm codes
     */
    private Set<Integer> alarmCodes = new HashSet<Integer>();

    /**
     * Initialize the device.
     */
    @Override
    protected void initDevice() {

        // Report errors if required parameters not configured
        if (devcName == null) {
            // devcName has no default and must be configured. baudRate and address default to 0,
            // which means the driver default.
            ErrorUtils.reportConfigError(LOG, getPath(), "devcName", "is missing");
        }

        // Set the full name
        fullName = getPath() + " (A1000 VFD at " + devcName + ":" + address + ")";

        // Register the alarm and fault condition alerts
        for (Integer code : A1000.getAllAvailableAlarmCodes()) {
            // Every alarm and fault code the driver knows is registered here so that getState can
            // raise any of them later. The alert IDs include compName, so setCompressorName must
            // be called before this runs; otherwise the IDs start with "null".
            alertService.registerAlert(getAlarmAlert(code));
        }
        for (Integer code : A1000.getAllAvailableFaultCodes()) {
            alertService.registerAlert(getFaultAlert(code));
        }
    }

    /**
     * Initialize the link.
     */
    @Override
    protected void initialize() {
        try {
            // Open the device
            a1000.open(devcName, address, baudRate);

            // Initialize parameters if the drive is not running
            try {
                // Bit 0x01 is the running bit, as in getState. Parameters are written only while
                // the drive is stopped, because initParams ends by stopping and restarting the
                // motor, which would interrupt a running drive on every reconnect.
                if ((a1000.getDriveStatus() & 0x01) == 0) {
                    initParams();
                }
            } catch (DriverException ex) {
                // A failure writing parameters is only logged. The connection still counts as
                // successful and the sensors are still initialized.
                LOG.log(Level.SEVERE, "Error initializing {0} parameters: {1}", new Object[]{fullName, ex});
            }

            // Initialize sensors
            initSensors();

            // Report successful initialization back to the CCS framework
            LOG.log(Level.INFO, "Connected to {0}", fullName);
            // Clearing the flag means the next connection failure after this success is logged
            // again.
            initError = false;
            setOnline(true);

        } catch (DriverException ex) {
            // Only the first of a run of consecutive connection failures is logged, so retries do
            // not flood the log.
            if (!initError) {
                LOG.log(Level.SEVERE, "Error connecting to {0}: {1}", new Object[]{fullName, ex});
                initError = true;
            }
            // After any failure the link is closed so the next call to initialize can reopen it
            // from scratch. A close error is ignored because the connection has already failed.
            try {
                a1000.close();
            } catch (DriverException ex2) {
                // Ignored, the connection has already failed
            }
        }
    }

    /**
     * Close the link.
     */
    @Override
    protected void close() {
        try {
            // A close failure is only logged and is not passed to the caller.
            a1000.close();
        } catch (DriverException ex) {
            LOG.log(Level.SEVERE, "Error disconnecting from {0}: {1}", new Object[]{fullName, ex});
        }
    }

    /**
     * Set the associated compressor name
     * @param name the name to use in alerts
     */
    public void setCompressorName(String name) {
        // Call this before initDevice, which registers the alerts using this name.
        this.compName = name;
    }

    /**
     * Command the VFD to a specified frequency.
     * @param freq the frequency in Hz
     */
    @Command(type = Command.CommandType.ACTION, level = 50, description = "Set the frequency")
    public void setFrequency(@Argument(description = "The frequency (Hz)") double freq) throws RefrigException {
        try {
            a1000.setFrequency(freq);
        } catch (DriverException ex) {
            // A failed command takes the device offline, so readings report NaN and getState
            // reports OFFLINE until the link is reconnected.
            setOnline(false);
            throw new RefrigException("Error setting frequency for " + getPath() + ": " + ex);
        }
    }

    /**
     * Return the applied frequency setting
     * @return the frequency in Hz
     */
    public double getFrequency() {
        // NaN means no value was available, because the device was offline or the read failed.
        double value = Double.NaN;
        if (isOnline()) {
            try {
                value = a1000.getFrequencyApp();
            } catch (DriverException ex) {
                LOG.log(Level.SEVERE, "Error getting frequency for {0}: {1}", new Object[]{getPath(), ex});
                // Taking the device offline stops further use of the link by the reading methods
                // until it is reconnected.
                setOnline(false);
            }
        }
        return value;
    }
    
    /**
     * Reset a fault and restart the motor forwards.
     */
    public void resetFault() throws RefrigException {
        // The fault is reset before the run command is sent, and the run command goes out only if
        // the reset succeeded. A failure of either step takes the device offline.
        try {
            a1000.resetFault();
            // Re-start forward
            a1000.runForward();
        } catch (DriverException ex) {
            setOnline(false);
            throw new RefrigException("Error resetting fault for " + getPath() + ": " + ex);
        }
    }

    /**
     * Check a channel's hardware channel number.
     *
     * @param ch the given channel
     * @return the channel parameter array - in this case just {0, 0}
     * @throws Exception if the channel is badly configured
     */
    @Override
    protected int[] checkChannel(Channel ch) throws Exception {
        /* The hardware channel should be in the given range */
        int hwChan = ch.getHwChan();
        // Valid hardware channels are 0 to NUM_CHANS - 1, matching the CHAN_ constants that
        // readChannel handles.
        if (hwChan < 0 || hwChan >= NUM_CHANS) {
            ErrorUtils.reportChannelError(LOG, ch.getPath(), "hw channel number", hwChan);
        }
        // The returned parameters play no part in reading, since readChannel chooses the quantity
        // from the hardware channel number directly.
        return new int[]{0, 0};
    }

    /**
     * Read the value for a channel.
     *
     * @param ch the given channel
     * @return the read value of the channel, or NaN if offline or on error
     */
    @Override
    protected double readChannel(Channel ch) {
        // NaN is returned when the device is offline, when the read fails, and for a hardware
        // channel outside 0 to 3, since the switch has no default branch.
        double value = Double.NaN;
        if (isOnline()) {
            // The quantity name is set before each read so the error log can say which reading
            // failed.
            String quantity = null;
            try {
                switch (ch.getHwChan()) {
                    case CHAN_FREQUENCY:
                        quantity = "frequency";
                        value = a1000.readFrequency();
                        break;
                    case CHAN_CURRENT:
                        quantity = "current";
                        value = a1000.readCurrent();
                        break;
                    case CHAN_VOLTAGE:
                        quantity = "voltage";
                        value = a1000.readVoltage();
                        break;
                    case CHAN_TEMPERATURE:
                        quantity = "temperature";
                        value = a1000.readTemperature();
                        break;
                }
            } catch (DriverException ex) {
                LOG.log(Level.SEVERE, "Error reading {0} {1}: {2}", new Object[]{getPath(), quantity, ex});
                // A read failure takes the device offline. Later reads then return NaN without
                // using the link until it is reconnected.
                setOnline(false);
            }
        }
        return value;
    }

    /**
     * Get the current device state.
     * @return the VFD state
     */
    public VfdState getState() {
        // When the device is offline, OFFLINE is returned without touching the link.
        VfdState state = VfdState.OFFLINE;
        if (isOnline()) {
            try {
                // Get the drive status
                int driveStatus = a1000.getDriveStatus();

                // Get the state from the drive status
                state = ((driveStatus & 0x04) != 0
                        ? VfdState.REVERSE
                        : ((driveStatus & 0x02) != 0
                        ? VfdState.ZEROFREQ
                        : ((driveStatus & 0x01) != 0
                        ? VfdState.RUNNING
                        : VfdState.STOPPED)));

                // Check for faults and alarms, the state is modified accordingly
                int code;
                // Bit 0x80 of the drive status flags a fault, and only then is the fault code
                // read; otherwise the code counts as 0, meaning no fault. A fault outranks an
                // alarm, so a status with both 0x80 and 0x40 set (for example 0xC1) is FAULT.
                if ((driveStatus & 0x80) != 0) {
                    code = a1000.getCurrFaultCode();
                    state = VfdState.FAULT;
                } else {
                    code = 0;
                }
                // Fault alerts are sent only when the code changes, not on every poll. On a change
                // the old fault is cleared before the new one is raised. Going from code 5 to code
                // 7 sends NOMINAL for 5 and then ALARM for 7; going from 5 to 0 only clears 5.
                if (code != faultCode) {
                    if (faultCode != 0) {
                        lowerFault(faultCode);
                    }
                    if (code != 0) {
                        raiseFault(code);
                    }
                    faultCode = code;
                }
                Set<Integer> codes;
                if ((driveStatus & 0x40) != 0) {
                    codes = a1000.getAlarmCodes();
                    state = state == VfdState.FAULT ? state : VfdState.ALARM;
                } else {
                    // With the alarm bit 0x40 clear an empty set is used, so every alarm
                    // remembered from the last poll is lowered.
                    codes = new HashSet<Integer>();
                }
                // Only the difference between the previous and current sets produces alerts, with
                // cleared alarms lowered before new ones are raised. For a previous set {1, 2} and
                // a current set {2, 3}, alarm 1 is lowered, alarm 3 is raised and alarm 2 is left
                // alone.
                if (!codes.equals(alarmCodes)) {
                    for (int code1 : alarmCodes) {
                        if (!codes.contains(code1)) {
                            lowerAlarm(code1);
                        }
                    }
                    for (int code1 : codes) {
                        if (!alarmCodes.contains(code1)) {
                            raiseAlarm(code1);
                        }
                    }
                    // The remembered set is replaced only after all alerts have been sent, and the
                    // next poll compares against it.
                    alarmCodes = codes;
                }
            } catch (DriverException ex) {
                LOG.log(Level.SEVERE, "Error reading {0}: {1}", new Object[]{getPath(), ex});
                setOnline(false);
            }
        }
        return state;
    }

    /**
     * Raise an alert for the start of a VFD fault condition.
     * @param code the fault code
     */
    private void raiseFault(int code) {
        // Drive faults are raised at ALARM severity while drive alarms use WARNING. Either one is
        // cleared by raising the same alert at NOMINAL.
        alertService.raiseAlert(getFaultAlert(code), AlertState.ALARM,
                "Fault raised: " + A1000.getFaultDesc(code));
    }

    /**
     * Raise an alert for the end of a VFD fault condition.
     * @param code the fault code
     */
    private void lowerFault(int code) {
        alertService.raiseAlert(getFaultAlert(code), AlertState.NOMINAL,
                "Fault cleared: " + A1000.getFaultDesc(code));
    }

    /**
     * Return the VFD fault alert for the given code.
     * @param code the fault code
     * @return the fault condition alert
     */
    private Alert getFaultAlert(int code) {
        // This ID must match the one registered in initDevice. If compName changes after
        // registration, raised alerts carry IDs different from the registered ones. The ID is the
        // compressor name followed by "VfdFault" and the code, so code 12 ends in "VfdFault12".
        return new Alert(compName + "VfdFault" + code, compName + " VFD fault condition " + code);
    }

    /**
     * Raise an alert for the start of a VFD alarm condition.
     * @param code the alarm code
     */
    private void raiseAlarm(int code) {
        alertService.raiseAlert(getAlarmAlert(code), AlertState.WARNING,
                "Alarm raised: " + A1000.getAlarmDesc(code));
    }

    /**
     * Raise an alert for the end of a VFD alarm condition.
     * @param code the alarm code
     */
    private void lowerAlarm(int code) {
        alertService.raiseAlert(getAlarmAlert(code), AlertState.NOMINAL,
                "Alarm cleared: " + A1000.getAlarmDesc(code));
    }

    /**
     * Return the VFD alarm alert for the given code.
     * @param code the alarm code
     * @return the alarm condition alert
     */
    private Alert getAlarmAlert(int code) {
        // Same naming rule as getFaultAlert, with "VfdAlarm" in place of "VfdFault".
        return new Alert(compName + "VfdAlarm" + code, compName + " VFD alarm condition " + code);
    }

    /*
     * Commands
     */
    /**
     * Initialize key parameters for control.
     */
    @Command(type = Command.CommandType.ACTION,
            description = "Initialize parameters")
    public void initParams() throws DriverException {
        // After this sequence the drive takes run and frequency commands over Modbus, coasts to a
        // stop and does not permit reverse. It is also called from initialize whenever the drive
        // is found not running.
        a1000.setAccessLevel(A1000.AccessLevel.FULL);
        a1000.setRunCmndFwdRev(true);
        a1000.setRunProg(A1000.RunProg.RUN_ONLY);
        a1000.setStopMethod(A1000.StopMethod.COAST);
        a1000.setControlMode(A1000.ControlMode.VF);
        a1000.setErrorAction(A1000.ErrorAction.ALARM_ONLY);
        a1000.setFaultDetected(false);
        // INPUT_VOLTAGE (380 V) and MAX_FREQ_PCT (110 %) are defined at the end of the class.
        a1000.setInputVoltage(INPUT_VOLTAGE);
        a1000.setVfSelection(A1000.VfSelection.HZ50);
        a1000.setVoltageUnits(A1000.VoltageUnits.TENTHS);
        a1000.setMaxFrequency(MAX_FREQ_PCT);
        a1000.setEnterRequired(false);
        a1000.setReversePermitted(false);
        a1000.setRunCmndSrc(A1000.RunCmndSrc.MODBUS);
        a1000.setFreqRefSrc(A1000.FreqRefSrc.MODBUS);
        // Enter the parameters, then stop and restart the drive
        a1000.enterParameters();
        a1000.stop();
        a1000.runForward();
        a1000.runForward();
    }

    /**
     * This is the upper limit on registers per read request in readRegisters; longer dumps are
     * split into several requests.
     */
    private final int MAX_READ = 16;

    /**
     * Read out a single register.
     * @param number the register number
     * @return the contents formatted as a hex string
     */
    @Command(type = Command.CommandType.QUERY, level = 0, description = "Read a register")
    public String readRegister(@Argument(description = "Register to read") int number) throws DriverException {
        return String.format("%04x: %04x", number, a1000.readRegister((short) number));
    }

    /**
     * Read out a series of registers in a nicely formatted manner.
     * @param number the number of the first register to read
     * @param count the number to read
     * @return the register dump as a nicely formatted string
     */
    @Command(type = Command.CommandType.QUERY, level = 0, description = "Read a set of registers")
    public String readRegisters(@Argument(description = "First register to read") int number, @Argument(description = "Number of registers to read") int count) {
        StringBuilder text = new StringBuilder();
        final int lineSize = 8;
        int nRead = 0;
        try {
            while (nRead < count) {
                // Each request asks for at most MAX_READ registers. For count 20 starting at 0x100
                // this makes requests of 16 and then 4, and the output has lines starting 0100:,
                // 0108: and 0110:, the last holding four values. A count of 0 or less returns an
                // empty string.
                short[] reply = a1000.readRegisters((short) number, (short) Math.min(count - nRead, MAX_READ));
                for (int j = 0; j < reply.length; j++, nRead++, number++) {
                    // A new line, prefixed with its first register number, starts every lineSize
                    // (8) values. The count runs over the whole dump, not per request.
                    if ((nRead % lineSize) == 0) {
                        if (nRead != 0) {
                            text.append("\n");
                        }
                        text.append(String.format("%04x:", number));
                    }
                    text.append(String.format(" %04x", reply[j]));
                }
            }
        } catch (DriverException ex) {
            // On a read error the values already collected are kept, and the error message is
            // added on its own line.
            if (text.length() > 0) {
                text.append("\n");
            }
            text.append("***** Got read error: ").append(ex.getMessage());
        }
        return text.toString();
    }

    /**
     * Get the VFD model name.
     * @return the model name
     */
    @Command(type = Command.CommandType.QUERY, level = 0, description = "Show model name")
    public String showModelName() throws DriverException {
        return a1000.getModelName();
    }

    /**
     * Get the configured node address.
     * @return the node address
     */
    @Command(type = Command.CommandType.QUERY, level = 0, description = "Show node address")
    public int showNodeAddress() throws DriverException {
        return a1000.getNodeAddress();
    }

    /**
     * Get the configured baud rate.
     * @return the baud rate
     */
    @Command(type = Command.CommandType.QUERY, level = 0, description = "Show baud rate")
    public String showBaudRate() throws DriverException {
        // The first character of the baud rate's string form is dropped before it is returned.
        return a1000.getBaudRate().toString().substring(1);
    }

    /**
     * Get the configured parity.
     * @return the parity
     */
    @Command(type = Command.CommandType.QUERY, level = 0, description = "Show parity")
    public A1000.Parity showParity() throws DriverException {
        return a1000.getParity();
    }

    /**
     * Get the configured access level.
     * @return the access level
     */
    @Command(type = Command.CommandType.QUERY, level = 0, description = "Show access level")
    public A1000.AccessLevel showAccessLevel() throws DriverException {
        return a1000.getAccessLevel();
    }

    /**
     * Get the configured control mode.
     * @return the control mode
     */
    @Command(type = Command.CommandType.QUERY, level = 0, description = "Show control mode")
    public A1000.ControlMode showControlMode() throws DriverException {
        return a1000.getControlMode();
    }

    /**
     * Show whether an enter command is required.
     *
     * @return whether enter is required
     */
    @Command(type = Command.CommandType.QUERY, level = 0, description = "Show whether enter required")
    public boolean isEnterRequired() throws DriverException {
        return a1000.isEnterRequired();
    }

    /**
     * Get the action taken when a communication error is encountered.
     * @return the action
     */
    @Command(type = Command.CommandType.QUERY, level = 0, description = "Show communications error action")
    public A1000.ErrorAction showErrorAction() throws DriverException {
        return a1000.getErrorAction();
    }

    /**
     * Show whether a transmission fault is detected.
     * @return whether a transmission fault is detected
     */
    @Command(type = Command.CommandType.QUERY, level = 0, description = "Show whether fault detected")
    public boolean isFaultDetected() throws DriverException {
        return a1000.isFaultDetected();
    }

    /**
     * Get the frequency reference source
     * @return the source
     */
    @Command(type = Command.CommandType.QUERY, level = 0, description = "Show frequency reference source")
    public A1000.FreqRefSrc showFreqRefSrc() throws DriverException {
        return a1000.getFreqRefSrc();
    }

    /**
     * Get the input voltage.
     * @return the voltage in Volts
     */
    @Command(type = Command.CommandType.QUERY, level = 0, description = "Show input voltage")
    public double showInputVoltage() throws DriverException {
        return a1000.getInputVoltage();
    }

    /**
     * Show whether reverse is permitted.
     * @return whether reverse is permitted
     */
    @Command(type = Command.CommandType.QUERY, level = 0, description = "Show whether reverse permitted")
    public boolean isReversePermitted() throws DriverException {
        return a1000.isReversePermitted();
    }

    /**
     * Show whether the run command style is forward/reverse.
     * @return whether the run command style is forward/reverse
     */
    @Command(type = Command.CommandType.QUERY, level = 0, description = "Show whether run command style is forward/reverse")
    public boolean isRunCmndFwdRev() throws DriverException {
        return a1000.isRunCmndFwdRev();
    }

    /**
     * Get the run command source.
     * @return the source
     */
    @Command(type = Command.CommandType.QUERY, level = 0, description = "Show run command source")
    public A1000.RunCmndSrc showRunCmndSrc() throws DriverException {
        return a1000.getRunCmndSrc();
    }

    /**
     * Get the run/program interaction.
     * @return the run/program interaction
     */
    @Command(type = Command.CommandType.QUERY, level = 0, description = "Show run/program interaction")
    public A1000.RunProg showRunProg() throws DriverException {
        return a1000.getRunProg();
    }

    /**
     * Get the stop method.
     * @return the stop method
     */
    @Command(type = Command.CommandType.QUERY, level = 0, description = "Show the stop method")
    public A1000.StopMethod showStopMethod() throws DriverException {
        return a1000.getStopMethod();
    }

    /**
     * Get the V/f profile selection.
     * @return the V/f profile selection
     */
    @Command(type = Command.CommandType.QUERY, level = 0, description = "Show V/f profile selection")
    public A1000.VfSelection showVfSelection() throws DriverException {
        return a1000.getVfSelection();
    }

    /**
     * Get the voltage units.
     * @return the voltage units
     */
    @Command(type = Command.CommandType.QUERY, level = 0, description = "Show voltge units")
    public A1000.VoltageUnits showVoltageUnits() throws DriverException {
        return a1000.getVoltageUnits();
    }

    /**
     * Get the maximum frequency percentage.
     * @return the frequency percentage
     */
    @Command(type = Command.CommandType.QUERY, level = 0, description = "Show maximum frequency percentage")
    public double showMaxFrequency() throws DriverException {
        return a1000.getMaxFrequency();
    }

    /**
     * Get the minimum frequency percentage.
     * @return the frequency percentage
     */
    @Command(type = Command.CommandType.QUERY, level = 0, description = "Show minimum frequency percentage")
    public double showMinFrequency() throws DriverException {
        return a1000.getMinFrequency();
    }

    /**
     * Get the reference frequency
     * @return the frequency in Hz
     */
    @Command(type = Command.CommandType.QUERY, level = 0, description = "Show the reference frequency")
    public double showFrequency() throws DriverException {
        return a1000.getFrequency();
    }

    /**
     * Get the applied reference frequency
     * @return the frequency in Hz
     */
    @Command(type = Command.CommandType.QUERY, level = 0, description = "Show the applied reference frequency")
    public double showFrequencyApp() throws DriverException {
        return a1000.getFrequencyApp();
    }

    /**
     * Read the output frequency.
     * @return the frequency in Hz
     */
    @Command(type = Command.CommandType.QUERY, level = 0, description = "Read the frequency")
    public double readFrequency() throws DriverException {
        return a1000.readFrequency();
    }

    /**
     * Read the output current.
     * @return the current in Amps
     */
    @Command(type = Command.CommandType.QUERY, level = 0, description = "Read the current")
    public double readCurrent() throws DriverException {
        return a1000.readCurrent();
    }

    /**
     * Read the output voltage.
     * @return the voltage in Volts
     */
    @Command(type = Command.CommandType.QUERY, level = 0, description = "Read the voltage")
    public double readVoltage() throws DriverException {
        return a1000.readVoltage();
    }

    /**
     * Read the temperature.
     * @return the temperature in deg. C
     */
    @Command(type = Command.CommandType.QUERY, level = 0, description = "Read the temperature")
    public double readTemperature() throws DriverException {
        return a1000.readTemperature();
    }

    /**
     * Read the DC bus voltage.
     * @return the voltage in Volts
     */
    @Command(type = Command.CommandType.QUERY, level = 0, description = "Read the bus voltage")
    public double readBusVoltage() throws DriverException {
        return a1000.readBusVoltage();
    }

    /**
     * Get the drive status.
     * @return the status bitmask as a hex string
     */
    @Command(type = Command.CommandType.QUERY, level = 0, description = "Show the drive status")
    public String showDriveStatus() throws DriverException {
        // The status is shown as at least two hex digits with a 0x prefix, so status 5 appears as
        // "0x05".
        return String.format("0x%02x", a1000.getDriveStatus());
    }

    /**
     * Get the most recently generated alarm code.
     * @return the code
     */
    @Command(type = Command.CommandType.QUERY, description = "Show the alarm code")
    public int showAlarmCode() throws DriverException {
        return a1000.getAlarmCode();
    }

    /**
     * Get the currently generated alarm codes.
     * @return the alarm codes
     */
    @Command(type = Command.CommandType.QUERY, description = "Show the alarm codes")
    public Set<Integer> showAlarmCodes() throws DriverException {
        return a1000.getAlarmCodes();
    }

    /**
     * Get the most recent alarm description.
     * @return the description
     */
    @Command(type = Command.CommandType.QUERY, description = "Show the alarm description")
    public String showAlarmDesc() throws DriverException {
        return a1000.getAlarmDesc();
    }

    /**
     * Get an alarm description.
     * @param code the alarm code
     * @return the description
     */
    @Command(type = Command.CommandType.QUERY, description = "Show an alarm description")
    public String showAlarmDesc(@Argument(description = "Alarm code") int code) throws DriverException {
        return A1000.getAlarmDesc(code);
    }

    /**
     * Get the most recent fault code.
     * @return the code
     */
    @Command(type = Command.CommandType.QUERY, description = "Show the current fault code")
    public int showCurrFaultCode() throws DriverException {
        return a1000.getCurrFaultCode();
    }

    /**
     * Get the preceeding fault code.
     * @return the code
     */
    @Command(type = Command.CommandType.QUERY, description = "Show the previous fault code")
    public int showPrevFaultCode() throws DriverException {
        return a1000.getPrevFaultCode();
    }

    /**
     * Get the most recent fault description.
     * @return the description
     */
    @Command(type = Command.CommandType.QUERY, description = "Show the current fault description")
    public String showCurrFaultDesc() throws DriverException {
        return a1000.getCurrFaultDesc();
    }

    /**
     * Get the preceeding fault description.
     * @return the description
     */
    @Command(type = Command.CommandType.QUERY, description = "Show the previous fault description")
    public String showPrevFaultDesc() throws DriverException {
        return a1000.getPrevFaultDesc();
    }

    /**
     * Get a fault description.
     * @param code the fault code
     * @return the description
     */
    @Command(type = Command.CommandType.QUERY, description = "Show a fault description")
    public String showFaultDesc(@Argument(description = "Fault code") int code) throws DriverException {
        return A1000.getFaultDesc(code);
    }

    /**
     * Get the cumulative operation time.
     * @return the time in 10 hour units
     */
    @Command(type = Command.CommandType.QUERY, level = 0, description = "Show the cumulative operation time")
    public int showOperationTime() throws DriverException {
        return a1000.getOperationTime();
    }

    /**
     * Show whether the cumulative operation time only counts the time that the
     * drive is active.
     *
     * @return whether only during "active"
     */
    @Command(type = Command.CommandType.QUERY, level = 0, description = "Show whether cumulative operation time is only time active")
    public boolean isOpTimeActive() throws DriverException {
        return a1000.isOpTimeActive();
    }

    /**
     * Get the cumulative fan operation time.
     * @return the time
     */
    @Command(type = Command.CommandType.QUERY, level = 0, description = "Show the cumulative fan operation time")
    public int showFanOperationTime() throws DriverException {
        return a1000.getFanOperationTime();
    }

    /**
     * Get the run command count.
     * @return the run command count
     */
    @Command(type = Command.CommandType.QUERY, level = 0, description = "Show the run command count")
    public int showRunCount() throws DriverException {
        return a1000.getRunCount();
    }

    /**
     * Get the cumulative output kilowatt hours.
     * @return kwh
     */
    @Command(type = Command.CommandType.QUERY, level = 0, description = "Show the cumulative output kilowatt hours")
    public double showOutputKwh() throws DriverException {
        return a1000.getOutputKwh();
    }

    /**
     * Get the fan lifetime fraction used.
     * @return the fraction used
     */
    @Command(type = Command.CommandType.QUERY, level = 0, description = "Show the fan lifetime fraction used")
    public double showFanLifetimeUsed() throws DriverException {
        return a1000.getFanLifetimeUsed();
    }

    /**
     * Get the capacitor lifetime fraction used.
     * @return the fraction used
     */
    @Command(type = Command.CommandType.QUERY, level = 0, description = "Show the capacitor lifetime fraction used")
    public double showCapLifetimeUsed() throws DriverException {
        return a1000.getCapLifetimeUsed();
    }

    /**
     * Get the soft charge bypass relay lifetime fraction used.
     * @return the fraction used
     */
    @Command(type = Command.CommandType.QUERY, level = 0, description = "Show the soft charge bypass relay lifetime fraction used")
    public double showScbrLifetimeUsed() throws DriverException {
        return a1000.getScbrLifetimeUsed();
    }

    /**
     * Get the IGBT lifetime fraction used.
     * @return the fraction used
     */
    @Command(type = Command.CommandType.QUERY, level = 0, description = "Show the IGBT lifetime fraction used")
    public double showIgbtLifetimeUsed() throws DriverException {
        return a1000.getIgbtLifetimeUsed();
    }

    /**
     * Flash all the LEDs.
     */
    @Command(type = Command.CommandType.QUERY, level = 0, description = "Flash the display LEDs")
    public void flashLeds() throws DriverException {
        a1000.flashLeds();
    }

    /**
     * Write a consecutive set of registers. This is a dangerous command.
     * @param number the first register number
     * @param values the values to write
     */
    @Command(type = Command.CommandType.ACTION, level = 50, description = "Write a set of registers")
    public void writeRegisters(
            @Argument(description = "First register to write") int number,
            @Argument(description = "Values to write") int... values) throws DriverException {
        // An empty list is rejected before anything is written. Each value is cut to its low 16
        // bits, so 65535 is sent as 0xFFFF (-1 as a short) and 65536 is sent as 0.
        short count = (short) values.length;
        if (count == 0) {
            throw new DriverException("No values supplied");
        }
        short[] sValues = new short[count];
        for (int j = 0; j < count; j++) {
            sValues[j] = (short) values[j];
        }
        a1000.writeRegisters((short) number, sValues);
    }

    /**
     * Enter the parameters.
     */
    @Command(type = Command.CommandType.ACTION, level = 50, description = "Enter parameters")
    public void enterParameters() throws DriverException {
        a1000.enterParameters();
    }

    /**
     * Save the parameters.
     */
    @Command(type = Command.CommandType.ACTION, level = 50, description = "Save parameters")
    public void saveParameters() throws DriverException {
        a1000.saveParameters();
    }

    /**
     * Set the node address to the specified value.
     *
     * @param address the node address
     */
    @Command(type = Command.CommandType.ACTION, level = 50, description = "Set node address")
    public void setNodeAddress(@Argument(description = "Node address") int address) throws DriverException {
        a1000.setNodeAddress(address);
    }

    /**
     * Set the baud rate to the specified value.
     *
     * @param baudRate the baud rate
     */
    @Command(type = Command.CommandType.ACTION, level = 50, description = "Set baud rate")
    public void setBaudRate(@Argument(description = "Baud rate enum") A1000.BaudRate baudRate) throws DriverException {
        a1000.setBaudRate(baudRate);
    }

    /**
     * Set the parity to the specified value.
     *
     * @param parity the parity
     */
    @Command(type = Command.CommandType.ACTION, level = 50, description = "Set parity")
    public void setParity(@Argument(description = "Parity enum") A1000.Parity parity) throws DriverException {
        a1000.setParity(parity);
    }

    /**
     * Set the parameter access level.
     *
     * @param level the access level
     */
    @Command(type = Command.CommandType.ACTION, level = 50, description = "Set access level")
    public void setAccessLevel(@Argument(description = "Access level enum") A1000.AccessLevel level) throws DriverException {
        a1000.setAccessLevel(level);
    }

    /**
     * Set the control mode
     *
     * @param mode the control mode
     */
    @Command(type = Command.CommandType.ACTION, level = 50, description = "Set control mode")
    public void setControlMode(@Argument(description = "Control mode enum") A1000.ControlMode mode) throws DriverException {
        a1000.setControlMode(mode);
    }

    /**
     * Set whether an enter command is required.
     *
     * @param required whether enter is required
     */
    @Command(type = Command.CommandType.ACTION, level = 50, description = "Set whether enter required")
    public void setEnterRequired(@Argument(description = "Whether enter required") boolean required) throws DriverException {
        a1000.setEnterRequired(required);
    }

    /**
     * Set the action taken when a communication error is encountered.
     *
     * @param action the action
     */
    @Command(type = Command.CommandType.ACTION, level = 50, description = "Set communications error action")
    public void setErrorAction(@Argument(description = "Error action enum") A1000.ErrorAction action) throws DriverException {
        a1000.setErrorAction(action);
    }

    /**
     * Set whether transmission faults should be detected.
     *
     * @param detect whether transmission faults should be detected.
     */
    @Command(type = Command.CommandType.ACTION, level = 50, description = "Set whether fault detected")
    public void setFaultDetected(@Argument(description = "Whether fault detected") boolean detect) throws DriverException {
        a1000.setFaultDetected(detect);
    }

    /**
     * Set the frequency reference source
     *
     * @param source the source
     */
    @Command(type = Command.CommandType.ACTION, level = 50, description = "Set frequency reference source")
    public void setFreqRefSrc(@Argument(description = "Freq refc source enum") A1000.FreqRefSrc source) throws DriverException {
        a1000.setFreqRefSrc(source);
    }

    /**
     * Set the input voltage.
     * @param voltage the voltage in Volts
     */
    @Command(type = Command.CommandType.ACTION, level = 50, description = "Set the input voltage")
    public void setInputVoltage(@Argument(description = "The voltage") double voltage) throws DriverException {
        a1000.setInputVoltage(voltage);
    }

    /**
     * Set whether the reverse is permitted.
     *
     * @param permit whether reverse is permitted.
     */
    @Command(type = Command.CommandType.ACTION, level = 50, description = "Set whether reverse permitted")
    public void setReversePermitted(@Argument(description = "Whether reverse permitted") boolean permit) throws DriverException {
        a1000.setReversePermitted(permit);
    }

    /**
     * Set whether the run command style is forward/reverse.
     *
     * @param fwdRev whether forward/reverse
     */
    @Command(type = Command.CommandType.ACTION, level = 50, description = "Set whether run command style is forward/reverse")
    public void setRunCmndFwdRev(@Argument(description = "Whether forward/reverse") boolean fwdRev) throws DriverException {
        a1000.setRunCmndFwdRev(fwdRev);
    }

    /**
     * Set the run command source
     *
     * @param source the source
     */
    @Command(type = Command.CommandType.ACTION, level = 50, description = "Set run command source")
    public void setRunCmndSrc(@Argument(description = "Run cmnd source enum") A1000.RunCmndSrc source) throws DriverException {
        a1000.setRunCmndSrc(source);
    }

    /**
     * Set the run/program interaction
     *
     * @param runProg the run/program enum
     */
    @Command(type = Command.CommandType.ACTION, level = 50, description = "Set run/program interaction")
    public void setRunProg(@Argument(description = "Run/program enum") A1000.RunProg runProg) throws DriverException {
        a1000.setRunProg(runProg);
    }

    /**
     * Set the stop method
     *
     * @param method the stop method enum
     */
    @Command(type = Command.CommandType.ACTION, level = 50, description = "Set the stop method")
    public void setStopMethod(@Argument(description = "Stop method enum") A1000.StopMethod method) throws DriverException {
        a1000.setStopMethod(method);
    }

    /**
     * Set the V/f profile selection
     *
     * @param select the V/f selection
     */
    @Command(type = Command.CommandType.ACTION, level = 50, description = "Set V/f profile selection")
    public void setVfSelection(@Argument(description = "V/f selection enum") A1000.VfSelection select) throws DriverException {
        a1000.setVfSelection(select);
    }

    /**
     * Set the voltage units.
     *
     * @param units the units
     */
    @Command(type = Command.CommandType.ACTION, level = 50, description = "Set voltage units")
    public void setVoltageUnits(@Argument(description = "Voltage units enum") A1000.VoltageUnits units) throws DriverException {
        a1000.setVoltageUnits(units);
    }

    /**
     * Set the maximum frequency percentage.
     * @param freqPct the frequency percentage
     */
    @Command(type = Command.CommandType.ACTION, level = 50, description = "Set maximum frequency percentage")
    public void setMaxFrequency(@Argument(description = "The frequency percentage") double freqPct) throws DriverException {
        a1000.setMaxFrequency(freqPct);
    }

    /**
     * Set the minimum frequency percentage.
     * @param freqPct the frequency percentage
     */
    @Command(type = Command.CommandType.ACTION, level = 50, description = "Set minimum frequency percentage")
    public void setMinFrequency(@Argument(description = "The frequency percentage") double freqPct) throws DriverException {
        a1000.setMinFrequency(freqPct);
    }

    /**
     * Run the motor forwards.
     */
    @Command(type = Command.CommandType.ACTION, level = 50, description = "Run the motor forwards")
    public void runForward() throws DriverException {
        a1000.runForward();
    }

    /**
     * Run the motor in reverse.
     */
    @Command(type = Command.CommandType.ACTION, level = 50, description = "Run the motor in reverse")
    public void runReverse() throws DriverException {
        a1000.runReverse();
    }

    /**
     * Stop the motor.
     */
    @Command(type = Command.CommandType.ACTION, level = 50, description = "Stop the motor")
    public void stop() throws DriverException {
        a1000.stop();
    }

    /**
     * Set the cumulative operation time.
     * @param time the time in 10 hour units
     */
    @Command(type = Command.CommandType.ACTION, level = 50, description = "Set the cumulative operation time")
    public void setOperationTime(@Argument(description = "The time (10 hrs)") int time) throws DriverException {
        a1000.setOperationTime(time);
    }

    /**
     * Set whether the cumulative operation time only counts the time that the
     * drive is active.
     *
     * @param isActvTime whether only during "active"
     */
    @Command(type = Command.CommandType.ACTION, level = 50, description = "Set whether cumulative operation time is only time active")
    public void setOpTimeActive(@Argument(description = "Whether to use time active") boolean isActvTime) throws DriverException {
        a1000.setOpTimeActive(isActvTime);
    }

    /**
     * Set the fan cumulative operation time.
     * @param time the time
     */
    @Command(type = Command.CommandType.ACTION, level = 50, description = "Set the cumulative fan operation time")
    public void setFanOperationTime(@Argument(description = "The time") int time) throws DriverException {
        a1000.setFanOperationTime(time);
    }

    /**
     * Set the capacitor lifetime fraction used.
     * @param fract the fraction used
     */
    @Command(type = Command.CommandType.ACTION, level = 50, description = "Set the capacitor lifetime fraction used")
    public void setCapLifetimeUsed(@Argument(description = "The fraction used") double fract) throws DriverException {
        a1000.setCapLifetimeUsed(fract);
    }

    /**
     * Set the soft charge bypass relay lifetime fraction used.
     * @param fract the fraction used
     */
    @Command(type = Command.CommandType.ACTION, level = 50, description = "Set the soft charge bypass relay lifetime fraction used")
    public void setScbrLifetimeUsed(@Argument(description = "The fraction used") double fract) throws DriverException {
        a1000.setScbrLifetimeUsed(fract);
    }

    /**
     * Set the IGBT lifetime fraction used.
     * @param fract the fraction used
     */
    @Command(type = Command.CommandType.ACTION, level = 50, description = "Set the IGBT lifetime fraction used")
    public void setIgbtLifetimeUsed(@Argument(description = "The fraction used") double fract) throws DriverException {
        a1000.setIgbtLifetimeUsed(fract);
    }

    /* Parameter values used by initParams */
    /**
     * The input voltage to use
     */
    private static final double INPUT_VOLTAGE = 380.0;
    /**
     * The maximum frequency percentage to use
     */
    private static final double MAX_FREQ_PCT = 110.0;

}
