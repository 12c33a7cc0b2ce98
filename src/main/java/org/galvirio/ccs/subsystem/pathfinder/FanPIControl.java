/*
 * Drives one fan either open loop through setSpeed or by a PI loop that, on a periodic task,
 * compares a weighted mean of the control temperature channels with the plain mean of the
 * reference channels and writes the controller output as the fan duty cycle. init checks the
 * configuration, pairs each control channel with its weight in ctrlTempDataList and builds the
 * controller only when temperature channels are configured; with both channel lists empty there is
 * no controller, and the loop commands that call checkPicPresent throw VacuumException. getRpm
 * turns the duty cycle read back from the fan into an RPM estimate through a straight-line map
 * between the duty-cycle limits and the RPM limits.
 */
package org.galvirio.ccs.subsystem.pathfinder;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.galvirio.ccs.Subsystem;
import org.galvirio.ccs.commons.annotations.ConfigurationParameter;
import org.galvirio.ccs.commons.annotations.LookupField;
import org.galvirio.ccs.commons.annotations.LookupName;
import org.galvirio.ccs.commons.annotations.LookupPath;
import org.galvirio.ccs.config.ConfigurationParameterDescription;
import org.galvirio.ccs.framework.AgentPeriodicTask;
import org.galvirio.ccs.framework.HasLifecycle;
import org.galvirio.ccs.monitor.Channel;
import org.galvirio.ccs.services.AgentPeriodicTaskService;
import org.galvirio.ccs.subsystem.common.ErrorUtils;
import org.galvirio.ccs.subsystem.common.PIController;
import org.galvirio.ccs.subsystem.common.devices.dataforth.Maq20PWMControl;
import org.galvirio.ccs.subsystem.pathfinder.data.VacuumException;

/**
 * Allows running the fan open loop at a particular setting or running a PI
 * loop correcting based on the reference temperature (ambient) and the control
 * temperature. The former has fewer parameters.
 */
public class FanPIControl implements HasLifecycle {

    private static final String PIC = "Pic";

    @LookupField(strategy = LookupField.Strategy.TOP)
    Subsystem subsys;

    @LookupName
    private String name;

    @LookupPath
    private String path;

    @LookupField(strategy = LookupField.Strategy.TREE)
    private AgentPeriodicTaskService periodicTaskServices;

    /**
     * Pairs one control temperature channel with its weight in the weighted mean.
     */
    private static class TempData {

        Channel chan;

        double weight;

        TempData(Channel chan, double weight) {
            this.chan = chan;
            this.weight = weight;
        }
    }

    @ConfigurationParameter(category = PIC, isFinal = true)
    private volatile Double gain = Double.NaN;

    @ConfigurationParameter(category = PIC, isFinal = true)
    private volatile Double timeConst = Double.NaN;

    @ConfigurationParameter(category = PIC, isFinal = true)
    private volatile Double smoothTime = Double.NaN;

    //Anti-windup gain
    @ConfigurationParameter(category = PIC, isFinal = true)
    private volatile Double awGain = Double.NaN;

    //Base (open loop) output
    @ConfigurationParameter(category = PIC, isFinal = true)
    private volatile Double baseDuty = Double.NaN;

    @ConfigurationParameter(category = PIC, isFinal = true)
    private volatile Double tolerance = Double.NaN;

    //Limits placed on the input value of the PIC.
    @ConfigurationParameter(category = PIC, isFinal = true)
    private volatile double minInput = -10.0;

    @ConfigurationParameter(category = PIC, isFinal = true)
    private volatile double maxInput = 10.0;

    //Limits placed on the output value of the PIC.
    @ConfigurationParameter(category = PIC, isFinal = true)
    private volatile double minDutyCycle = 0.1;

    @ConfigurationParameter(category = PIC, isFinal = true)
    private volatile double maxDutyCycle = 0.9;

    /**
     * A read-back duty cycle below this makes getRpm report 0.
     */
    @ConfigurationParameter(category = PIC, isFinal = true)
    private volatile double offDutyCycle = 0.05;

    /**
     * Together with maxRpm, minDutyCycle and maxDutyCycle this fixes the linear duty-to-RPM map,
     * by default 0.1 to 1000 and 0.9 to 7000.
     */
    @ConfigurationParameter(category = PIC, isFinal = true)
    private volatile int minRpm = 1000;

    @ConfigurationParameter(category = PIC, isFinal = true)
    private volatile int maxRpm = 7000;

    /**
     * Averaged without weights; NaN values are left out.
     */
    private List<Channel> refTempChans;

    private List<Channel> ctrlTempChans;

    /**
     * Must match ctrlTempChans in length and order, since one index walks both lists.
     */
    private double[] ctrlTempWeights;

    private Maq20PWMControl fan;

    private static final Logger LOG = Logger.getLogger(FanPIControl.class.getName());

    private final List<TempData> ctrlTempDataList = new ArrayList<>();

    private PIController pic;

    /**
     * Duty cycle per RPM; the defaults give (0.9 - 0.1) / (7000 - 1000), about 0.000133.
     */
    private double dcSlope;

    private double lastDuty;

    private boolean active = false;

    /**
     * Reaches the controller only through setTemperature; the controller input is control minus
     * reference temperature, so this setpoint applies to that difference.
     */
    private double setTemp;

    /**
     * Wall-clock milliseconds of the last successful fan write.
     */
    private long speedSetTime;

    /**
     * Makes a run of failed iterations log only once; cleared only after a successful write.
     */
    private boolean loopFailed = false;

    @Override
    public void build() {
        ConfigurationParameterDescription desc = new ConfigurationParameterDescription().withCategory(PIC).withName("updateTime");
        AgentPeriodicTask apt = new AgentPeriodicTask("fan-loop-" + name, () -> iterateLoop()).withPeriod(Duration.ofMillis(10000)).withPeriodParameterDescription(desc);
        periodicTaskServices.scheduleAgentPeriodicTask(apt);
    }

    @Override
    public void init() {

        // Equal minRpm and maxRpm make this infinite or NaN, and reversed limits make it negative;
        // both are reported.
        dcSlope = (maxDutyCycle - minDutyCycle) / (maxRpm - minRpm);
        if (!Double.isFinite(dcSlope) || dcSlope < 0) {
            ErrorUtils.reportConfigError(LOG, path, "RPM conversion constants", "are invalid");
        }
        if (fan == null) {
            ErrorUtils.reportConfigError(LOG, path, "fan", "has not been specified");
        }
        if (refTempChans == null) {
            ErrorUtils.reportConfigError(LOG, path, "refTempChans", "has not been specified");
        }
        if (ctrlTempChans == null) {
            ErrorUtils.reportConfigError(LOG, path, "ctrlTempChans", "has not been specified");
        }
        if (ctrlTempWeights == null) {
            ErrorUtils.reportConfigError(LOG, path, "ctrlTempWeights", "has not been specified");
        }
        if (ctrlTempWeights.length != ctrlTempChans.size()) {
            ErrorUtils.reportConfigError(LOG, path, "ctrlTempWeights and ctrlTempChans", "have different numbers of elements");
        }

        double total = 0.0;
        for (int j = 0; j < ctrlTempChans.size(); ++j) {
            double weight = ctrlTempWeights[j];
            if (weight < 0.0) {
                ErrorUtils.reportConfigError(LOG, path, "ctrlTempWeights", "contains a negative value");
            }
            ctrlTempDataList.add(new TempData(ctrlTempChans.get(j), weight));
            total += weight;
        }

        // The XOR flags the case where exactly one of the two lists is empty.
        if (ctrlTempDataList.isEmpty() ^ refTempChans.isEmpty()) {
            ErrorUtils.reportConfigError(LOG, path, "ctrlTempChans and refTempChans", "are neither both non-empty nor both empty");
        }
        // No control loop when there are no temperature channels
        if (ctrlTempDataList.isEmpty()) {
            // Returning here skips the PI parameter checks and leaves pic null, so loop commands
            // later throw VacuumException.
            return;
        }

        // All-zero weights would leave no usable weighted mean.
        if (total == 0.0) {
            ErrorUtils.reportConfigError(LOG, path, "ctrlTempWeights", "total is zero");
        }

        if (gain == null || gain.isNaN()) {
            ErrorUtils.reportConfigError(LOG, path, "gain", "is missing");
        }
        if (timeConst.isNaN()) {
            ErrorUtils.reportConfigError(LOG, path, "timeConst", "is missing");
        }
        if (smoothTime.isNaN()) {
            ErrorUtils.reportConfigError(LOG, path, "smoothTime", "is missing");
        }
        if (awGain.isNaN()) {
            ErrorUtils.reportConfigError(LOG, path, "awGain", "is missing");
        }
        if (baseDuty.isNaN()) {
            ErrorUtils.reportConfigError(LOG, path, "baseDuty", "is missing");
        }
        if (tolerance.isNaN()) {
            ErrorUtils.reportConfigError(LOG, path, "tolerance", "is missing");
        }

        // Gain is passed negated, matching setGain and setTimeConstant; no setpoint is given to
        // the controller here.
        pic = new PIController(-gain, timeConst);
        pic.setSmoothTime(smoothTime);
        pic.setAwGain(awGain);
        pic.setBaseOutput(baseDuty);
        pic.setInputRange(minInput, maxInput);
        pic.setOutputRange(minDutyCycle, maxDutyCycle);
        pic.setTolerance(tolerance);
    }

    /**
     * Used both for open-loop commands and by the loop; on failure it logs and rethrows as
     * RuntimeException, and speedSetTime changes only on success.
     */
    public void setSpeed(double speed) {
        LOG.log(Level.INFO, "setSpeed called with speed = " + speed);
        try {
            fan.setDutyCycle1(speed);
            LOG.log(Level.INFO, "setDutyCycle1 called with speed = " + speed);
            speedSetTime = System.currentTimeMillis();
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "Error setting {0} fan speed: {1}", new Object[]{fan, ex});
            throw new RuntimeException("Error setting " + fan + " fan speed", ex);
        }
    }

    /**
     * Returns null when the read fails instead of throwing.
     */
    public Double getSpeed() {
        try {
            return fan.getDutyCycle1();
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "Error getting {0} fan speed: {1}", new Object[]{fan, ex});
            return null;
        }
    }

    /**
     * With defaults, speed 0.5 gives 1000 + 0.4 / dcSlope = 4000; 0.03 is under offDutyCycle and
     * gives 0; 0.07 gives about 775, clamped to 1000; the cast drops fractions.
     */
    public Integer getRpm() {
        Double speed = getSpeed();
        return (speed == null ? null
                : (speed < offDutyCycle ? 0
                        : Math.max(minRpm, Math.min(maxRpm, (int) (minRpm + (speed - minDutyCycle) / dcSlope)))));
    }

    public long getSpeedSetTime() {
        return speedSetTime;
    }

    public void setTemperature(double temp) throws VacuumException {
        checkPicPresent();
        setTemp = temp;
        pic.setSetpoint(setTemp);
    }

    public double getTemperature() {
        return setTemp;
    }

    /**
     * Throws VacuumException before changing the field when there is no controller.
     */
    public void setGain(double gain) throws VacuumException {
        checkPicPresent();
        this.gain = gain;
        if (pic != null) {
            pic.setPID(-gain, timeConst);
        }
    }

    public double getGain() {
        return gain;
    }

    public void setTimeConstant(double time) throws VacuumException {
        checkPicPresent();
        timeConst = time;
        pic.setPID(-gain, timeConst);
    }

    public double getTimeConstant() {
        return timeConst;
    }

    /**
     * Ignored while the loop runs; otherwise records duty so the no-argument startLoop seeds the
     * integral from it.
     */
    public void startLoop(double duty) throws VacuumException {
        checkPicPresent();
        if (active) {
            return;
        }
        lastDuty = duty;
        startLoop();
    }

    public void startLoop() throws VacuumException {
        checkPicPresent();
        if (active) {
            return;
        }
        // The integral is set so that baseDuty plus integral equals lastDuty; lastDuty starts at
        // 0.0, so a first start without a duty seeds the integral with minus baseDuty.
        pic.reset();
        pic.setIntegral(lastDuty - baseDuty);
        active = true;
    }

    /**
     * Only clears the flag; the fan keeps the last duty cycle written.
     */
    public void stopLoop() throws VacuumException {
        checkPicPresent();
        if (!active) {
            return;
        }
        active = false;
    }

    public boolean isLoopActive() {
        return active;
    }

    public void reset() throws VacuumException {
        checkPicPresent();
        pic.reset();
    }

    private void iterateLoop() {
        if (!active) {
            return;
        }
        // Plain mean of the valid reference readings; for example 20.0, NaN and 22.0 give 21.0.
        double refTemp = 0.0;
        int count = 0;
        for (Channel tempChan : refTempChans) {
            double value = tempChan.getValue();
            if (!Double.isNaN(value)) {
                refTemp += value;
                ++count;
            }
        }
        if (count > 0) {

            refTemp /= count;
            double ctrlTemp = 0.0;
            double totalWeight = 0.0;
            // NaN channels drop out together with their weight; for example 30.0 with weight 1 and
            // 34.0 with weight 3 give (30 + 102) / 4 = 33.0.
            for (TempData tempData : ctrlTempDataList) {
                double value = tempData.chan.getValue();
                if (!Double.isNaN(value)) {
                    ctrlTemp += value * tempData.weight;
                    totalWeight += tempData.weight;
                }
            }
            if (totalWeight > 0.0) {
                ctrlTemp /= totalWeight;
                // The input is the control-minus-reference difference, for example 33.0 - 21.0 =
                // 12.0, with wall-clock seconds as the sample time.
                lastDuty = pic.performPI(new double[]{ctrlTemp - refTemp}, System.currentTimeMillis() / 1000.0);
                try {
                    // The write failure is caught so the periodic task keeps running; loopFailed
                    // keeps its previous value in that case.
                    setSpeed(lastDuty);
                    loopFailed = false;
                } catch (RuntimeException ex) {
                    // setSpeed has already logged the write error
                }
            } else if (!loopFailed) {
                LOG.log(Level.SEVERE, "{0} control loop iteration failed: no valid control temperature values available", path);
                loopFailed = true;
            }
        } else if (!loopFailed) {
            LOG.log(Level.SEVERE, "{0} control loop iteration failed: no valid reference temperature values available", path);
            loopFailed = true;
        }
    }

    /**
     * Guards every command that needs the controller, which is absent when init found no
     * temperature channels.
     */
    private void checkPicPresent() throws VacuumException {
        if (pic == null) {
            throw new VacuumException("Control loop not present");
        }
    }

}
