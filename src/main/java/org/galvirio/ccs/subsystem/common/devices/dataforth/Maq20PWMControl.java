/*
 * Drives one pulse-width-modulated function (index 0 or 1) of a discrete Maq20 module, which has
 * two duty-cycle outputs at one frequency. init validates the configuration against the parent
 * device's module data. initialize captures any duty cycles already running on the hardware,
 * reprograms the function in microseconds for the configured frequency, and arms it. After
 * initialize the duty-cycle setters write straight to the device; before it, or after close clears
 * the handle, they only store the clamped value.
 */
package org.galvirio.ccs.subsystem.common.devices.dataforth;

import java.util.logging.Logger;

import org.galvirio.ccs.commons.annotations.LookupField;
import org.galvirio.ccs.commons.annotations.LookupName;
import org.galvirio.ccs.commons.annotations.LookupPath;
import org.galvirio.ccs.drivers.commons.DriverException;
import org.galvirio.ccs.drivers.dataforth.Maq20DiscretePWM;
import org.galvirio.ccs.framework.HasLifecycle;
import org.galvirio.ccs.subsystem.common.ErrorUtils;

/**
 * <code>Maq20PWMControl</code> represents a Maq20 discrete module function
 * configured to output a pulse-width modulated signal.
 *
 *
 */
public class Maq20PWMControl implements HasLifecycle, Maq20Device.Maq20Control {

    public static final double MAX_FREQUENCY = 1000.0;

    @LookupName
    protected String name;
    @LookupPath
    protected String path;
    @LookupField(strategy = LookupField.Strategy.ANCESTORS)
    protected Maq20Device maqDevc;

    protected Integer modIndex;
    protected Integer funcIndex;
    /**
     * Frequency in Hz, which must lie in (0, MAX_FREQUENCY]; the period is 1000000 / frequency
     * microseconds, so the default gives 1000 µs.
     */
    protected double frequency = 1000.0;

    private static final Logger LOG
            = Logger.getLogger(Maq20PWMControl.class.getName());

    private Maq20Device.ModuleData modData;
    private Maq20DiscretePWM pwm;
    /**
     * Duty cycles for the two outputs as fractions from 0 to 1.
     */
    private double dutyCycle1 = 0.0;
    private double dutyCycle2 = 0.0;

    public void init() {
        if (modIndex == null) {
            ErrorUtils.reportConfigError(LOG, path, "modIndex", "not specified");
        }
        modData = maqDevc.getModuleData(modIndex);
        if (modData == null) {
            ErrorUtils.reportConfigError(LOG, path, "modIndex (" + modIndex
                    + ")", "specifies non-existent module");
        }
        // Operation type 2 is discrete
        if (modData.modDef.opType != 2) {
            ErrorUtils.reportConfigError(LOG, path, "modIndex (" + modIndex
                    + ")", "specifies non-discrete module");
        }
        if (funcIndex == null) {
            ErrorUtils.reportConfigError(LOG, path, "funcIndex", "not specified");
        }
        if (funcIndex != 0 && funcIndex != 1) {
            ErrorUtils.reportConfigError(LOG, path, "funcIndex (" + funcIndex
                    + ")", "is not 0 or 1");
        }
        // Discrete function 1 is PWM
        if (modData.discFunc[funcIndex] != Maq20Device.DISC_FUNC_PWM) {
            ErrorUtils.reportConfigError(LOG, path, "funcIndex (" + funcIndex
                    + ")", "specifies non-PWM function");
        }
        if (frequency <= 0.0 || frequency > MAX_FREQUENCY) {
            ErrorUtils.reportConfigError(LOG, path, "frequency",
                    "must be positive and no greater than "+MAX_FREQUENCY);
        }
    }

    @Override
    public void initialize() throws DriverException {
        pwm = modData.maqDiscPWM;
        // When the function is already enabled, its duty cycles are read back so reprogramming
        // keeps the outputs at their present levels; pwm is assigned first, so these setters also
        // write to the device.
        if (pwm.isEnabled(funcIndex)) {
            // Time base 2 is microseconds, 1 is milliseconds
            int timeBase = pwm.getTimebase(funcIndex);
            // Scales device units to microseconds: timebase 2 gives 1, 1 gives 1000, anything else
            // 1000000. For example, timebase 1 with period 2 and low time 1 gives 2000 µs and 1000
            // µs, so duty = 1 - 1000/2000 = 0.5.
            int mult = timeBase == 2 ? 1
                    : timeBase == 1 ? 1000 : 1000000;
            double period = mult * pwm.getPeriod(funcIndex);
            setDutyCycle1(1.0 - mult * pwm.getLowTime1(funcIndex) / period);
            setDutyCycle2(1.0 - mult * pwm.getLowTime2(funcIndex) / period);
        } else {
            pwm.enable(funcIndex);
        }

        // Switches to the microsecond timebase so the integer period and low times match the
        // 1000000 / frequency computation.
        pwm.setTimebase(funcIndex, 2);
        double period = 1000000 / frequency;
        pwm.setPeriod(funcIndex, (int) period);
        // Low time is the part of the period the output is off; at 1000 µs and duty 0.25 it is
        // 750, and the int cast drops any fraction.
        pwm.setLowTime1(funcIndex, (int) (period * (1.0 - dutyCycle1)));
        pwm.setLowTime2(funcIndex, (int) (period * (1.0 - dutyCycle2)));
        pwm.enableOutput2(funcIndex, dutyCycle2 != 0.0);
        pwm.armFunction(funcIndex);
    }

    @Override
    public void close() {
        pwm = null;
    }

    public double getFrequency() {
        return frequency;
    }

    public void setDutyCycle1(double duty) throws DriverException {
        // Clamps to the range 0 to 1, so 1.3 becomes 1.0 and -0.2 becomes 0.0.
        dutyCycle1 = Math.min(Math.max(duty, 0.0), 1.0);
        // This can be called during init if outputs are already enabled
        // at application start
        if (pwm != null) {
            // Recomputes the period from frequency rather than reading it back, relying on
            // initialize having set the microsecond timebase.
            int period = (int) (1000000 / frequency);
            pwm.setLowTime1(funcIndex, (int) (period * (1.0 - dutyCycle1)));
            pwm.armFunction(funcIndex);
        }
    }

    public double getDutyCycle1() {
        return dutyCycle1;
    }

    public void setDutyCycle2(double duty) throws DriverException {
        dutyCycle2 = Math.min(Math.max(duty, 0.0), 1.0);
        // This can be called during init if outputs are already enabled
        // at application start
        if (pwm != null) {
            int period = (int) (1000000 / frequency);
            pwm.setLowTime2(funcIndex, (int) (period * (1.0 - dutyCycle2)));
            pwm.enableOutput2(funcIndex, dutyCycle2 != 0.0);
            pwm.armFunction(funcIndex);
        }
    }

    public double getDutyCycle2() {
        return dutyCycle2;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }
}
