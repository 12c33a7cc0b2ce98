/*
 * Wraps the Nanotec PD4N stepper controller driver as a CCS monitoring Device for the ComCam
 * filter changer. initialize opens the port named by devcId, then writes fixed encoder, digital
 * I/O and motion-record settings, then the configurable motor settings, and marks the device
 * online; a DriverException at any step closes the port instead. Configuration changes pass
 * through validateBulkChange and then setParameterBulk, which stores the values and rewrites them
 * to hardware once initialized and online. Channel reads map each channel type to a temperature
 * read or a general-variable read, and motion commands convert millimetres to steps with scale and
 * stepMode / 2.
 */
package org.galvirio.ccs.subsystem.comcam.filterchanger;

import java.time.Duration;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.galvirio.ccs.command.annotations.Argument;
import org.galvirio.ccs.command.annotations.Command;
import org.galvirio.ccs.command.annotations.Command.CommandType;
import org.galvirio.ccs.commons.annotations.ConfigurationParameter;
import org.galvirio.ccs.config.ConfigurationBulkChangeHandler;
import org.galvirio.ccs.drivers.commons.DriverException;
import org.galvirio.ccs.drivers.commons.DriverTimeoutException;
import org.galvirio.ccs.drivers.nanotec.NanotecPD4N;
import org.galvirio.ccs.monitor.Channel;
import org.galvirio.ccs.monitor.Device;
import org.galvirio.ccs.subsystem.common.ErrorUtils;

/**
 * CCS Device interface for the Nanotec PD4N position controller of the ComCam filter changer.
 *
 * This version uses fixed code settings for the encoder and digital I/O.
 *
 * Commands and state changes are done through the driver methods.
 * CCS configuration parameters control initial motor settings.
 * The attribute data and commands use engineering units, e.g. mm, deg C, etc.
 */
public class NanotecPD4NDevice extends Device 
        implements ConfigurationBulkChangeHandler {

    /**
     * Driver instance owned by this device; initialize opens it, close closes it, and every
     * hardware read, write and command goes through it.
     */
    private final NanotecPD4N pd4n = new NanotecPD4N();
    private static final Logger LOG = Logger.getLogger(NanotecPD4NDevice.class.getName());

    /**
     * Counter that checkChannel hands out as channel keys; initDevice resets it to 0, so keys
     * start at 1.
     */
    private Integer chanKey;

//limit switch convenience values
    private final int LIMIT_STOP = 0x2422;         // 10010000100010
    private final int LIMIT_FREE = 0x1422;         //  1010000100010

//constant motor settings

    private final double fullStep = 1.8;  // degrees
    private final double screwLead = 4.0;  // mm
    /**
     * Steps per mm at stepMode 2, used by move, moveBackOff and getTimeEstimate. It equals 360 /
     * 1.8 = 200 full steps per 4 mm lead, which is 50 full steps per mm, doubled to 100.
     */
    private final double scale = 100;  // internal to external scaling

    private final int encoderDir = 1;
    private final double maxDevDistance = 0.1; // mm
    /**
     * Given at stepMode 2 and scaled by stepMode / 2 when written, e.g. 10 at stepMode 4 is
     * written as 20.
     */
    private final int encoderMaxDev = 10;
    private final int errCorr = 0;
    private final int errCorrRec = 0;
    /**
     * Errcorr, encoder and I/O values from here down to debounceTime are written only once, in
     * initialize.
     */
    private final int encoderSettleTime = 8;  // ms
    //input/output line polarities
    private final int digitalLinePolarities = 458812;

    private final int debounceTime = 10;
    /**
     * Lower bound that validateBulkChange enforces on minStepFreq.
     */
    private final int minMinStepFreq = 100; // lowest allowed minStepFreq (Hz)
//motion settings

    private int posMode = 1;
    /**
     * Motion-record values written only in initialize; setParameterBulk does not rewrite them, so
     * they stay as set at startup unless changed through the driver.
     */
    private int stepFreq2 = 1000;
    private int dirChangeRepeat = 0;
    private int repeatCount = 1;
    private int repeatPause = 0;
    private int contRecNum = 0;

//exposed configurable settings

    @ConfigurationParameter(isFinal = true, category = "Motor", description = "phase current % (of 3.2 Amps)", units = "unitless")
    private volatile Integer iPhase;

    @ConfigurationParameter(isFinal = true, category = "Motor", description = "phase current % at standstill", units = "unitless")
    private volatile Integer iPhaseStill;

    /**
     * Sets the stepMode / 2 factor used for frequencies, ramps, clearance, encoder deviation and
     * move distances, so 2 leaves those values unscaled. The integer expressions multiply first,
     * so stepFreq 1000 gives 1000 * 1 / 2 = 500 at stepMode 1 and 1000 * 3 / 2 = 1500 at stepMode
     * 3.
     */
    @ConfigurationParameter(isFinal = true, category = "Motor", description = "1/(steps per 1.8 deg)", units = "unitless")
    private volatile Integer stepMode;

    @ConfigurationParameter(isFinal = true, category = "Motor", units = "unitless",
            description = "true = back-off from limit switch")
    private volatile Boolean backOff;

    /**
     * Given at stepMode 2, then scaled by stepMode / 2 in writeConfigurableSettings.
     */
    @ConfigurationParameter(category = "Motor", units = "unitless", description = "reverse clearance (stepMode = 2)")
    private volatile Integer reverseClearance;

    @ConfigurationParameter(isFinal = true, category = "Motor", description = "ramp type (0=trapezoid, 2=jerk-free)",
            units = "unitless")
    private volatile Integer rampType;

    @ConfigurationParameter(category = "Motor", units = "Hz/s", description = "quick-stop ramp (Hz/s)")
    private volatile Integer quickRamp;

    @ConfigurationParameter(category = "Motor", description = "steps/s", units = "Hz")
    private volatile Integer stepFreq;

    @ConfigurationParameter(category = "Motor", description = "initial steps/s", units = "Hz")
    private volatile Integer minStepFreq;

    @ConfigurationParameter(category = "Motor", units = "Hz/s", description = "acceleration ramp (Hz/s)")
    private volatile Integer accelRamp;

    /**
     * A value of 0 makes validateBulkChange and getTimeEstimate use accelRamp for braking;
     * writeConfigurableSettings sends the 0 unchanged, since 0 * stepMode / 2 is 0.
     */
    @ConfigurationParameter(category = "Motor", units = "Hz/s", description = "brake ramp (Hz/s), 0 if = accel")
    private volatile Integer brakeRamp;

    @ConfigurationParameter(isFinal = true, category = "Motor",
            description = "max accel jerk (unit 100/s^3)", units = "100/s^3")
    private volatile Integer maxJerkAccel;

    @ConfigurationParameter(isFinal = true, category = "Motor",
            description = "max brake jerk (unit 100/s^3)", units = "100/s^3")
    private volatile Integer maxJerkBrake;

    /**
     * Read only by validateBulkChange, which rejects settings whose acceleration or braking ramp
     * would take longer than this.
     */
    @ConfigurationParameter(isFinal = true, category = "Motor",
            units = "s", description = "time limit (s) on each ramp")
    private volatile Double maxRampTime;

    /**
     * Port identifier passed to the driver's open and included in fullName for log messages.
     */
    @ConfigurationParameter(isFinal = true, description = "port Id", units = "unitless")
    private volatile String devcId;
// methods

    @Override
    protected void initDevice() {
        // Resets the channel key counter before checkChannel assigns keys, and builds fullName for
        // the connection messages in initialize.
        chanKey = 0;
        fullName = "NanotecPD4N " + name + " (" + devcId + ")";
    }

    @Override
    protected void initialize() {
        try {
            // Steps run in order: open the port, fixed general settings, fixed motion settings,
            // configurable settings, then sensors. Any DriverException skips the remaining steps,
            // closes the port and leaves the device offline.
            pd4n.open(devcId);
            pd4n.writeGeneral(NanotecPD4N.CmndGeneral.ERRCORR_MODE, errCorr);
            pd4n.writeGeneral(NanotecPD4N.CmndGeneral.ERRCORR_RECNUM, errCorrRec);
            pd4n.writeGeneral(NanotecPD4N.CmndGeneral.ENCODER_SETTLE_TIME, encoderSettleTime);
            pd4n.writeGeneral(NanotecPD4N.CmndGeneral.ENCODER_DIR, encoderDir);
            // Encoder deviation is scaled by the current stepMode, e.g. encoderMaxDev 10 at
            // stepMode 8 writes 10 * 8 / 2 = 40.
            pd4n.writeGeneral(NanotecPD4N.CmndGeneral.ENCODER_MAXDEV, encoderMaxDev * stepMode / 2);
            pd4n.writeGeneral(NanotecPD4N.CmndGeneral.REVERSE_POLARITIES, digitalLinePolarities);
            pd4n.writeGeneral(NanotecPD4N.CmndGeneral.INPUT_DEBOUNCE_TIME, debounceTime);
            pd4n.writeMotion(NanotecPD4N.CmndMotion.MODE, posMode);
            pd4n.writeMotion(NanotecPD4N.CmndMotion.FREQ2_MAX, stepFreq2);
            pd4n.writeMotion(NanotecPD4N.CmndMotion.DIR_CHANGE_FOR_REP, dirChangeRepeat);
            pd4n.writeMotion(NanotecPD4N.CmndMotion.REPETITIONS, repeatCount);
            pd4n.writeMotion(NanotecPD4N.CmndMotion.PAUSE_BETW_RECORDS, repeatPause);
            pd4n.writeMotion(NanotecPD4N.CmndMotion.CONTINUATION_RECNUM, contRecNum);
            // Same method that setParameterBulk uses, so startup and later configuration changes
            // write the same set of registers with the same scaling.
            writeConfigurableSettings();
            initSensors();
            LOG.info("NanotecPD4N " + name + " starting motor-encoder value = "
                    + pd4n.readGeneral(NanotecPD4N.CmndGeneral.READ_ENCODER));
            LOG.info("\n Connected to " + fullName);
            setOnline(true);
        } catch (DriverException e) {
            // The failure is logged only while inited is still false; if initialize runs again
            // after the first attempt, a failure closes the port without a log entry.
            if (!inited) {
                LOG.severe("Error connecting to or initializing " + fullName + ": " + e);
            }
            this.close();

        }
        // Set whether or not the connection succeeded. From now on validateBulkChange throws
        // instead of reporting, and setParameterBulk writes to hardware whenever the device is
        // online.
        inited = true;

    }

    @Override
    protected void close() {
        try {
            // A DriverException from the driver's close is ignored, so the failure path in
            // initialize can call close even after open itself failed.
            pd4n.close();
        } catch (DriverException e) {
        }
    }

    /**
     * Writes each configurable field to the controller. Frequencies, ramps and clearance are
     * scaled by stepMode / 2, e.g. accelRamp 2000 at stepMode 8 writes 8000; currents, step mode,
     * switch behaviour, ramp type, quick-stop ramp and jerks go unscaled. A DriverException stops
     * the sequence and leaves the earlier writes applied.
     */
    void writeConfigurableSettings() throws DriverException {
        pd4n.writeGeneral(NanotecPD4N.CmndGeneral.PHASE_CURRENT, iPhase);
        pd4n.writeGeneral(NanotecPD4N.CmndGeneral.PHASE_CURRENT_STILL, iPhaseStill);
        pd4n.writeGeneral(NanotecPD4N.CmndGeneral.STEP_MODE, stepMode);
        pd4n.writeGeneral(NanotecPD4N.CmndGeneral.SWITCH_BEHAVIOR, backOff ? LIMIT_FREE : LIMIT_STOP);
        pd4n.writeGeneral(NanotecPD4N.CmndGeneral.REVERSE_CLEARANCE, reverseClearance * stepMode / 2);
        pd4n.writeGeneral(NanotecPD4N.CmndGeneral.RAMP_TYPE, rampType);
        pd4n.writeGeneral(NanotecPD4N.CmndGeneral.QUICKSTOP_RAMP, quickRamp);
        pd4n.writeMotion(NanotecPD4N.CmndMotion.FREQUENCY_MAX, stepFreq * stepMode / 2);
        pd4n.writeMotion(NanotecPD4N.CmndMotion.FREQUENCY_MIN, minStepFreq * stepMode / 2);
        pd4n.writeMotion(NanotecPD4N.CmndMotion.RAMP_ACCEL, accelRamp * stepMode / 2);
        pd4n.writeMotion(NanotecPD4N.CmndMotion.RAMP_BRAKE, brakeRamp * stepMode / 2);
        pd4n.writeMotion(NanotecPD4N.CmndMotion.JERK_MAX_ACCEL, maxJerkAccel);
        pd4n.writeMotion(NanotecPD4N.CmndMotion.JERK_MAX_BRAKE, maxJerkBrake);
    }

    @Override
    public void validateBulkChange(Map<String, Object> params) {
        Set<String> keys = params.keySet();
        // Test for null values
        for (String key : keys) {
            if (params.get(key) == null) {
                if (inited) {
                    throw new RuntimeException(name + ": " + key + " is null");
                } else {
                    ErrorUtils.reportConfigError(LOG, name, key, " is null");
                }
            }
        }

        // Only Integer values are checked for sign; Double and Boolean values pass this loop.
        for (String key : keys) {
            Object value = params.get(key);
            if (value instanceof Integer) {
                if ((Integer) value < 0) {
                    if (inited) {
                        throw new RuntimeException(name + ": " + key + " is negative");
                    } else {
                        ErrorUtils.reportConfigError(LOG, name, key, " is negative");
                    }
                }
            }
        }

        // check step frequencies and compare motion time estimate to limit
        Integer stepFreqParam = (Integer) params.get("stepFreq");
        Integer minStepFreqParam = (Integer) params.get("minStepFreq");
        Integer accelRampParam = (Integer) params.get("accelRamp");
        Integer brakeRampParam = (Integer) params.get("brakeRamp");
        // A brake ramp of 0 stands for the acceleration ramp, matching getTimeEstimate.
        if (brakeRampParam == 0) {
            brakeRampParam = accelRampParam;
        }
        Double maxRampTimeParam = (Double) params.get("maxRampTime");
        // minStepFreq above stepFreq would make the ramp times computed below negative.
        if (minStepFreqParam > stepFreqParam) {
            String msg = " must not be larger than stepFreq";
            if (inited) {
                throw new RuntimeException(name + ": minStepFreq" + msg);
            }
            ErrorUtils.reportConfigError(LOG, name, "minStepFreq", msg);
        }

        if (minStepFreqParam < minMinStepFreq) {
            String msg = " must be at least " + Integer.toString(minMinStepFreq);
            if (inited) {
                throw new RuntimeException(name + ": minStepFreq" + msg);
            }
            ErrorUtils.reportConfigError(LOG, name, "minStepFreq", msg);
            throw new RuntimeException("minStepFreq must not be larger than stepFreq");
        }

        // Ramp time is the frequency span divided by the ramp rate, e.g. stepFreq 2000,
        // minStepFreq 200 and accelRamp 3000 give 1800 / 3000 = 0.6 s. Unscaled values are used
        // because stepMode / 2 scales numerator and denominator alike and cancels.
        double t_accel = (double) (stepFreqParam - minStepFreqParam) / (double) accelRampParam;
        double t_brake = (double) (stepFreqParam - minStepFreqParam) / (double) brakeRampParam;

        // Either ramp over the limit fails, e.g. the 0.6 s ramp above fails with maxRampTime 0.5.
        if (t_accel > maxRampTimeParam || t_brake > maxRampTimeParam) {
            String msg = String.format("accelerating time %.2f s or braking time %.2f s exceeds maximum %.2f s",
                    t_accel, t_brake, maxRampTimeParam);
            if (inited) {
                throw new RuntimeException(name + " " + msg);
            }
            ErrorUtils.reportConfigError(LOG, name, "", msg);
        }

    }

    @Override
    public void setParameterBulk(Map<String, Object> params) {
        Set<String> keys = params.keySet();
        if (keys.contains("iPhase")) {
            iPhase = (Integer) params.get("iPhase");
        }

        if (keys.contains("iPhaseStill")) {
            iPhaseStill = (Integer) params.get("iPhaseStill");
        }

        if (keys.contains("stepMode")) {
            stepMode = (Integer) params.get("stepMode");
        }

        if (keys.contains("backOff")) {
            backOff = (Boolean) params.get("backOff");
        }

        if (keys.contains("reverseClearance")) {
            reverseClearance = (Integer) params.get("reverseClearance");
        }

        if (keys.contains("rampType")) {
            rampType = (Integer) params.get("rampType");
        }

        if (keys.contains("quickRamp")) {
            quickRamp = (Integer) params.get("quickRamp");
        }

        if (keys.contains("stepFreq")) {
            stepFreq = (Integer) params.get("stepFreq");
        }

        if (keys.contains("minStepFreq")) {
            minStepFreq = (Integer) params.get("minStepFreq");
        }

        if (keys.contains("accelRamp")) {
            accelRamp = (Integer) params.get("accelRamp");
        }

        if (keys.contains("brakeRamp")) {
            brakeRamp = (Integer) params.get("brakeRamp");
        }

        if (keys.contains("maxJerkAccel")) {
            maxJerkAccel = (Integer) params.get("maxJerkAccel");
        }

        if (keys.contains("maxJerkBrake")) {
            maxJerkBrake = (Integer) params.get("maxJerkBrake");
        }

        // After initialization and while online, all configurable settings are rewritten, not only
        // the changed ones. Changes made while offline stay in the fields until the next
        // initialize writes them.
        if (inited && isOnline()) {
            try {
                writeConfigurableSettings();
            } catch (DriverException e) {
                // Wrapped as a RuntimeException so the configuration framework sees the failure;
                // registers written before the failure keep their new values.
                throw new RuntimeException(name + " DriverException while changing hardware settings:  " + e);
            }
        }

    }

    @Override
    protected int[] checkChannel(Channel ch) throws Exception {
        String type = ch.getTypeStr();
        String chName = ch.getName();
        try {
            // The channel type must be TEMPERATURE or name a CmndGeneral constant, which readChannel later reads by
            // that name.
            if (!type.equals("TEMPERATURE")) {
                NanotecPD4N.CmndGeneral.valueOf(type);
            }
        } catch (IllegalArgumentException e) {
            ErrorUtils.reportChannelError(LOG, chName, "type", type);
        }

        // Keys are consecutive from 1 in the order channels are checked; the second array element
        // is always 0.
        chanKey++;
        return new int[]{chanKey, 0};
    }

    @Override
    protected double readChannel(Channel ch) {
        double value;
        // The value from super.readChannel is returned unchanged if the hardware read throws.
        value = super.readChannel(ch);
        String chanName = ch.getName();
        String chanType = ch.getTypeStr();

        try {
            if (chanType.equals("TEMPERATURE")) {
                value = pd4n.readTemperature();
            } else {
                // The general-variable reply is parsed as a decimal integer before conversion to
                // double.
                value = Integer.parseInt(pd4n.readGeneral(NanotecPD4N.CmndGeneral.valueOf(chanType)));
            }
        } catch (DriverTimeoutException et) {
            LOG.severe(name + " timeout reading " + chanName + ": " + et);
            // A timeout takes the device offline, which also stops setParameterBulk from writing
            // to hardware; other driver errors are only logged.
            this.setOnline(false);
        } catch (DriverException e) {
            LOG.severe(name + " exception reading data " + chanName + ": " + e);
        }

        return value;
    }

//StatusWord flag readers
    /**
     * read Ready bit of StatusWord
     *
     * @return true if motor is ready
     * @throws DriverException
     */
    public boolean getReadyFlag()
            throws DriverException {
        return pd4n.isMotorReady();
    }

    /**
     * read position error bit of StatusWord
     *
     * @return true if position error
     * @throws DriverException
     */
    public boolean getPosError()
            throws DriverException {
        return pd4n.isPositionError();
    }

    /**
     * read error flag of StatusWord
     *
     * @return true if error
     * @throws DriverException
     */
    public boolean getMotorError()
            throws DriverException {
        return pd4n.getErrorFlag();
    }

    /**
     * read limit-switch states
     *
     * @return limit-switch bits
     * @throws DriverException
     */
    public int getLimitSwitches()
            throws DriverException {
        return pd4n.getLimitSwitches();
    }

// convenience methods for general variable reads & actions
    @Command(type = CommandType.QUERY, name = "readAll", level = 1,
            description = "Read all controller settings and data")
    public String readAll() {
        String table = "Read all stepper motor settings and data\n\n";
        NanotecPD4N.CmndGeneral[] cmnds = NanotecPD4N.CmndGeneral.values();
        for (NanotecPD4N.CmndGeneral cg : cmnds) {
            table += String.format("\n   %-22s", cg);
            try {
                String resp = pd4n.readGeneral(cg);
                table += resp + "   " + cg.getUnits();
            } catch (DriverException ex) {
                table += ex.getMessage();
            }
        }
        table += "\n\n";

        table += String.format("Checksum in use %14b\n\n", isChecksumUsed());
        table += readMotionRecord();
        return table;
    }

    @Command(type = CommandType.QUERY, name = "isChecksumUsed", level = 1,
            description = "<true|false> if checksum is <in use | not in use>")
    public boolean isChecksumUsed() {
        return pd4n.readChecksumUsage();
    }

    @Command(type = CommandType.QUERY, name = "readMotionRecord", level = 1,
            description = "Read all motion-record settings")
    public String readMotionRecord() {
        String table = "Stepper motor motion-record settings\n\n";
        NanotecPD4N.CmndMotion[] cmnds = NanotecPD4N.CmndMotion.values();
        for (NanotecPD4N.CmndMotion cg : cmnds) {
            table += String.format("\n   %-22s", cg);
            try {
                String resp = pd4n.readMotion(cg);
                table += String.format("%-12s", resp) + cg.getUnits();
            } catch (DriverException ex) {
                table += ex.getMessage();
            }
        }

        table += "\n";
        return table;
    }

    @Command(type = CommandType.QUERY, name = "readEncoder", level = 0,
            description = "Read motor encoder position")
    public int readEncoder() throws DriverException {
        String resp = pd4n.readGeneral(NanotecPD4N.CmndGeneral.READ_ENCODER);
        // The encoder reply string is parsed as a decimal integer.
        return Integer.parseInt(resp);
    }

    @Command(type = CommandType.QUERY, name = "readTemperature", level = 0,
            description = "Read motor temperature in degrees C")
    public String readTemperature() throws DriverException {
        double temp = pd4n.readTemperature();
        // The space flag in "% .2f" puts a blank before positive values, so they line up with
        // negative ones.
        return String.format("% .2f", temp);
    }

    @Command(type = CommandType.QUERY, name = "showFlags", level = 1,
            description = "Read useful status flags and error flag")
    public String showFlags() throws DriverException {
        boolean ready = getReadyFlag();
        boolean posErr = getPosError();
        boolean error = getMotorError();
        int switches = getLimitSwitches();
        return "Ready = " + Boolean.toString(ready) + ", Position error = " + Boolean.toString(posErr)
                + ", Error = " + Boolean.toString(error) + ", Limit switches = " + Integer.toString(switches);
    }

    @Command(type = CommandType.QUERY, name = "decodeLastError", level = 1,
            description = "Decode last error types")
    public String decodeLastError() throws DriverException {
        return pd4n.getErrorType();
    }

    @Command(type = CommandType.ACTION, name = "resetError", level = 1,
            description = "Reset controller error flags")
    public void resetError() throws DriverException {
        pd4n.resetError();
    }

    @Command(type = CommandType.ACTION, name = "saveMotionRecord", level = 2,
            description = "save current motion record")
    public void saveMotionRecord(@Argument(name = "recordNumber",
            description = "location in EEPROM (1 to 32)") int recordNumber)
            throws DriverException {
        // The record number is passed to the driver as given; the 1 to 32 range appears only in
        // the argument description.
        pd4n.saveRecord(recordNumber);
    }

    @Command(type = CommandType.ACTION, name = "loadMotionRecord", level = 2,
            description = "load motion record from EEPROM")
    public void loadMotionRecord(@Argument(name = "recordNumber",
            description = "location in EEPROM (1 to 32)") int recordNumber)
            throws DriverException {
        pd4n.loadRecord(recordNumber);
    }

    /**
     * estimate time for a given move
     *
     * @param distance -- length of move in mm
     * @return estimated time for nominal move, assuming trapezoidal velocity profiles
     */
    public Duration getTimeEstimate(double distance) {
        // Cruise time at stepFreq, e.g. 10 mm at stepMode 2 and 1000 Hz is 1000 steps / 1000 = 1
        // s. The stepMode / 2 factor scales steps and frequency alike, so it cancels. Ramp times are
        // added in full, so this overestimates time for trapezoid profiles.
        double tNominal = Math.abs(distance) * scale / stepFreq;
        // Acceleration time at the configured ramp, e.g. (2000 - 200) / 3000 = 0.6 s.
        double tAccel = (double) (stepFreq - minStepFreq) / accelRamp;
        // A brake ramp of 0 reuses the acceleration time, as in validateBulkChange.
        double tBrake = (brakeRamp == 0) ? tAccel : (double) (stepFreq - minStepFreq) / brakeRamp;
        // Total converted to milliseconds with truncation, e.g. 1 + 0.6 + 0.6 s gives 2200 ms.
        long tTotal = (long) (1000 * (tNominal + tAccel + tBrake));
        return Duration.ofMillis(tTotal);
    }

    @Command(type = CommandType.ACTION, name = "move", level = 1,
            description = "Start motor and move")
    public void move(@Argument(name = "relative position",
            description = "signed linear distance (mm) for move") double relPos)
            throws DriverException {
        LOG.info(name + String.format(" initiating move of %f mm", relPos));
        // Step count from the absolute distance, e.g. -2.5 mm at stepMode 4 is 2.5 * 100 * 4 / 2 =
        // 500 steps. The arithmetic is in double, and the cast drops any fractional step.
        int steps = (int) ((Math.abs(relPos)) * scale * stepMode / 2);
        // Positive distances use direction 0; zero and negative distances use direction 1.
        int dir = (relPos > 0) ? 0 : 1;
        // Distance and direction are written to the motion record first, and startMotor is called
        // last. The method returns after starting the motor without waiting for the move to
        // finish.
        pd4n.writeMotion(NanotecPD4N.CmndMotion.DISTANCE, steps);
        pd4n.writeMotion(NanotecPD4N.CmndMotion.ROTATION_DIRECTION, dir);
        pd4n.startMotor();
    }

    @Command(type = CommandType.ACTION, name = "stop", level = 1,
            description = "stop motor, using current brake ramp")
    public void stop() throws DriverException {
        pd4n.stopMotor(1);
    }

    @Command(type = CommandType.ACTION, name = "stopQuick", level = 1,
            description = "stop motor, using quickstop ramp")
    public void stopQ() throws DriverException {
        pd4n.stopMotor(0);
    }

    /**
     * move motor away from active limit-switches
     *
     * @throws DriverException
     */
    public void moveBackOff() throws DriverException {
        // Does nothing when no limit-switch bit is set.
        int switches = getLimitSwitches();
        if (switches == 0) {
            LOG.info(name + ": ignore moveBackOff, limit switches not set");
            return;
        }
        LOG.info(name + ": backing off from limit switch");
        double backDist = 5.0;
        // Bit 0 set moves 5 mm in the negative direction; any other set bit moves 5 mm in the
        // positive direction.
        if ((switches & 0x1) != 0) {
            backDist = -backDist;
        }
        // Estimate assumes the whole move runs at minStepFreq, the slowest rate, e.g. stepMode 2
        // and minStepFreq 100 give 5 * 100 * 2 / 2 / 100 = 5 s, so the sleep is 6000 ms with the
        // added second.
        double timeEst = Math.abs(backDist) * scale * stepMode / 2.0 / minStepFreq;
        long tsleep = (long) (1000.0 * (timeEst + 1));
        move(backDist);
        try {
            // Blocks the calling thread for the estimated duration; an interrupt is rethrown as a
            // RuntimeException.
            Thread.sleep(tsleep);
        } catch (InterruptedException ex) {
            throw new RuntimeException("Unexpected interrupt while waiting for motion to complete ", ex);
        }
    }
}
