/*
 * Drives one PWM function of a Maq20 discrete module with a frequency and two duty cycles.
 * configure parses type as module index and function number and takes that module's ModuleData
 * from the device. The device calls initialize after building the module's drivers. If the
 * function is already enabled, its duty cycles are read back from hardware; if not, it is enabled.
 * Then all settings are written. Setters clamp their input and write to hardware only after
 * initialize.
 */
package org.galvirio.ccs.subsystem.utility;

import org.galvirio.ccs.command.annotations.Command;
import org.galvirio.ccs.commons.annotations.ConfigurationParameter;
import org.galvirio.ccs.commons.annotations.ConfigurationParameterChanger;
import org.galvirio.ccs.drivers.commons.DriverException;
import org.galvirio.ccs.drivers.dataforth.Maq20DiscretePWM;
import org.galvirio.ccs.monitor.Control;
import org.galvirio.ccs.monitor.Device;
import org.galvirio.ccs.monitor.Monitor;
import org.galvirio.ccs.monitor.MonitorLogUtils;
import org.galvirio.ccs.utilities.logging.Logger;

/**
 * Pulse width modulation with one or two outputs.
 *
 * <p>
 * Configuration parameters:<ul>
 * <li><i>type</i>: <b>string</b>: Specifies module and function. The type is
 * composed of two integers separated by a colon. The first is the index of the
 * module in the device's module list; the second specifies which function
 * (0 or 1) to use.</li>
 * <li><i>frequency</i>: <b>double</b>: Frequency setpoint, in Hz.</li>
 * <li><i>dutyCycle1</i>: <b>double</b>: Duty cycle setpoint of first output
 * (0 to 1).</li>
 * <li><i>dutyCycle2</i>: <b>double</b>: Duty cycle setpoint of second output
 * (0 to 1); zero disables the second output. Duty cycles set above or below
 * limits are clamped to the nearest limit.</li>
 * </ul>
 * </p>
 */
@SuppressWarnings("unused")
public class Maq20PWMControl extends Control implements Maq20Device.Maq20DiscControl {

    // Configuration parameters
    private String type;
    @ConfigurationParameter
    private double frequency = 1000.0;
    @ConfigurationParameter
    private double dutyCycle1 = 0.0;
    @ConfigurationParameter
    private double dutyCycle2 = 0.0;
    // Internal variables
    private final Logger sLog = Logger.getLogger(getClass().getPackage().getName());
    /**
     * Shared with the device; maqDiscPWM in it is only set when the device binds a discrete
     * module.
     */
    private Maq20Device.ModuleData modData;
    private Maq20DiscretePWM pwm;
    private int funcNum;
    /**
     * Set before the first hardware access so that the setDutyCycle calls made by fetch also write
     * to the module.
     */
    private boolean inited = false;

    @Override
    protected void configure(Monitor mon, Device devc) {
        super.configure(mon, devc);
        if (type == null) {
            MonitorLogUtils.reportConfigError(sLog, getName(), "type", "not specified");
        }
        String[] words = type.split(":");
        if (words.length != 2) {
            MonitorLogUtils.reportConfigError(sLog, getName(), "type", "doesn't have exactly two elements");
        }
        try {
            int modIx = Integer.decode(words[0]);
            modData = ((Maq20Device) devc).getModuleData(modIx);
            if (modData == null) {
                MonitorLogUtils.reportConfigError(sLog, getName(), "module", "doesn't exist");
            }
        } catch (NumberFormatException ex) {
            MonitorLogUtils.reportConfigError(sLog, getName(), "module index", "is not numeric");
        }
        if (!words[1].equals("0") && !words[1].equals("1")) {
            MonitorLogUtils.reportConfigError(sLog, getName(), "function number", "is not 0 or 1");
        }
        // Safe to decode only because the check above accepts only "0" or "1".
        funcNum = Integer.decode(words[1]);
    }

    @Override
    public void initialize() throws DriverException {
        // checkPWM throws here if the referenced module is not discrete or was not bound, and the
        // device then closes its connection.
        pwm = modData.maqDiscPWM;
        inited = true;
        checkPWM();
        if (pwm.isEnabled(funcNum)) {
            fetch();
        } else {
            pwm.enable(funcNum);
        }
        load();
    }

    @ConfigurationParameterChanger
    public void setFrequency(double freq) throws DriverException {
        // Out-of-range values become 1000 Hz rather than the nearest limit: 2000 gives 1000, and
        // so does -5.
        frequency = freq > 0.0 && freq <= 1000.0 ? freq : 1000.0;
        if (inited) {
            load();
        }
    }

    @Command(description = "Get frequency")
    public double getFrequency() {
        return frequency;
    }

    @ConfigurationParameterChanger
    public void setDutyCycle1(double duty) throws DriverException {
        dutyCycle1 = duty < 0.0 ? 0.0 : (duty > 1.0 ? 1.0 : duty);
        if (inited) {
            checkPWM();
            // Only the low time changes, using a period in microseconds from the current
            // frequency: 250 Hz gives 4000 µs, and duty 0.25 gives low time 3000.
            int period = (int)(1.0E6 / frequency);
            pwm.setLowTime1(funcNum, (int)(period * (1.0 - dutyCycle1)));
            pwm.armFunction(funcNum);
        }
    }

    @Command(description = "Get duty cycle 1")
    public double getDutyCycle1() {
        return dutyCycle1;
    }

    @ConfigurationParameterChanger
    public void setDutyCycle2(double duty) throws DriverException {
        dutyCycle2 = duty < 0.0 ? 0.0 : (duty > 1.0 ? 1.0 : duty);
        if (inited) {
            checkPWM();
            int period = (int)(1.0E6 / frequency);
            pwm.setLowTime2(funcNum, (int)(period * (1.0 - dutyCycle2)));
            // A zero duty cycle turns the second output off instead of running it at 0%.
            pwm.enableOutput2(funcNum, dutyCycle2 != 0.0);
            pwm.armFunction(funcNum);
        }
    }

    @Command(description = "Get duty cycle 2")
    public double getDutyCycle2() {
        return dutyCycle2;
    }

    /**
     * Writes the full setting in microseconds: period = 1e6 / frequency, and each low time =
     * period × (1 − duty). The function is armed last, after all values are in place.
     */
    private void load() throws DriverException {
        checkPWM();
        // Time base 2: microseconds
        pwm.setTimebase(funcNum, 2);
        double period = 1.0E6 / frequency;
        pwm.setPeriod(funcNum, (int)period);
        pwm.setLowTime1(funcNum, (int)(period * (1.0 - dutyCycle1)));
        pwm.setLowTime2(funcNum, (int)(period * (1.0 - dutyCycle2)));
        pwm.enableOutput2(funcNum, dutyCycle2 != 0.0);
        pwm.armFunction(funcNum);
    }

    /**
     * Converts the hardware low times into duty cycles, scaling by the time base (2 = µs, 1 =
     * ×1000, other = ×1e6). Example: time base 1, period 5, low time 2 gives 1 − 2000/5000 = 0.6.
     * Frequency is not read back, so the configured value is kept.
     */
    private void fetch() throws DriverException {
        checkPWM();
        int timeBase = pwm.getTimebase(funcNum);
        int mult = timeBase == 2 ? 1 : timeBase == 1 ? 1000 : 1000000;
        double period = mult * pwm.getPeriod(funcNum);
        setDutyCycle1(1.0 - mult * pwm.getLowTime1(funcNum) / period);
        setDutyCycle2(1.0 - mult * pwm.getLowTime2(funcNum) / period);
    }

    /**
     * pwm is null until initialize has run.
     */
    private void checkPWM() throws DriverException {
        if (pwm == null) {
            throw new DriverException("Cannot access PWM function");
        }
    }
}
