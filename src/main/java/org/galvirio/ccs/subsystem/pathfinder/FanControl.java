/*
 * Runs a closed fan-control loop on a periodic task: while active, each iteration takes the UTTemp
 * channel value minus the ambient channel value (or the UTTemp value alone when useAbsTemp is
 * set), feeds it to a PIController and writes the resulting duty cycle to every configured
 * Maq20PWMControl. postInit resolves the configured channel and fan names and builds the
 * controller from the Pic parameters, so it must run before any loop command. startLoop and
 * stopLoop toggle the shared active flag, and startLoop seeds the integral so the output resumes
 * at a chosen duty. The setpoint and gain changers push new values into the controller once it
 * exists.
 */
package org.galvirio.ccs.subsystem.pathfinder;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.galvirio.ccs.commons.annotations.ConfigurationParameter;
import org.galvirio.ccs.commons.annotations.ConfigurationParameterChanger;
import org.galvirio.ccs.commons.annotations.LookupField;
import org.galvirio.ccs.commons.annotations.LookupPath;
import org.galvirio.ccs.config.ConfigurationParameterDescription;
import org.galvirio.ccs.framework.AgentPeriodicTask;
import org.galvirio.ccs.framework.HasLifecycle;
import org.galvirio.ccs.monitor.Channel;
import org.galvirio.ccs.services.AgentPeriodicTaskService;
import org.galvirio.ccs.subsystem.common.ErrorUtils;
import org.galvirio.ccs.subsystem.common.PIController;
import org.galvirio.ccs.subsystem.common.devices.dataforth.Maq20PWMControl;

public class FanControl implements HasLifecycle {

    private static final String PIC = "Pic";

    @ConfigurationParameter(category = PIC)
    private volatile double gain = Double.NaN;

    @ConfigurationParameter(category = PIC, isFinal = true)
    private volatile double timeConst = Double.NaN;

    @ConfigurationParameter(category = PIC, isFinal = true)
    private volatile double smoothTime = Double.NaN;

    @ConfigurationParameter(category = PIC, isFinal = true)
    private volatile double awGain = Double.NaN;

    @ConfigurationParameter(category = PIC, isFinal = true)
    private volatile double baseDuty = Double.NaN;

    @ConfigurationParameter(category = PIC, isFinal = true)
    private volatile double tolerance = Double.NaN;

    @ConfigurationParameter(category = PIC, isFinal = true)
    private volatile double minInput = -50.0;

    @ConfigurationParameter(category = PIC, isFinal = true)
    private volatile double maxInput = 50.0;

    @ConfigurationParameter(category = PIC, isFinal = true)
    private volatile double minOutput = 0.0;

    @ConfigurationParameter(category = PIC, isFinal = true)
    private volatile double maxOutput = 1.0;

    @ConfigurationParameter(category = PIC)
    private volatile double setTemp = Double.NaN;

    @ConfigurationParameter(category = PIC, isFinal = true)
    private volatile boolean useAbsTemp = false;

    /**
     * Channel name resolved against allChannels in postInit to give ambChannel.
     */
    private String ambientTemp;

    private String UTTemp;

    /**
     * Names of the fan controllers to drive; null entries are skipped when resolving.
     */
    private String[] fanCntrl;

    @LookupPath
    private String name;

    @LookupField(strategy = LookupField.Strategy.TREE)
    private AgentPeriodicTaskService pts;

    @LookupField(strategy = LookupField.Strategy.TREE)
    private Map<String, Channel> allChannels = new HashMap<>();

    @LookupField(strategy = LookupField.Strategy.TREE)
    private Map<String, Maq20PWMControl> allFans = new HashMap<>();

    private volatile Channel ambChannel;

    private volatile Channel cabChannel;

    private List<Maq20PWMControl> maqControl = new ArrayList<>();

    private static final Logger LOG = Logger.getLogger(FanControl.class.getName());

    private PIController pic;

    /**
     * Last duty cycle computed by the controller; startLoop seeds the integral from it on restart.
     */
    private volatile double lastDuty;

    /**
     * Only while true does iterateLoop compute and write a duty cycle.
     */
    private volatile boolean active;

    /**
     * Set after a failed iteration is logged, so a run of failures logs once; cleared and logged
     * again on the next success.
     */
    private boolean tempError = false;

    @Override
    public void build() {
        // Exposes the task period as the Pic parameter "updateTime", starting at 10000 ms.
        ConfigurationParameterDescription desc = new ConfigurationParameterDescription().withCategory(PIC).withName("updateTime");
        AgentPeriodicTask pt = new AgentPeriodicTask(name + "-iterate", () -> iterateLoop()).withPeriod(Duration.ofMillis(10000)).withPeriodParameterDescription(desc);
        pts.scheduleAgentPeriodicTask(pt);
    }

    @Override
    public void postInit() {
        // Each missing parameter is passed to ErrorUtils.reportConfigError with the component
        // name.
        if (Double.isNaN(gain)) {
            ErrorUtils.reportConfigError(LOG, name, "gain", "is missing");
        }
        if (Double.isNaN(timeConst)) {
            ErrorUtils.reportConfigError(LOG, name, "timeConst", "is missing");
        }
        if (Double.isNaN(smoothTime)) {
            ErrorUtils.reportConfigError(LOG, name, "smoothTime", "is missing");
        }
        if (Double.isNaN(awGain)) {
            ErrorUtils.reportConfigError(LOG, name, "awGain", "is missing");
        }
        if (Double.isNaN(baseDuty)) {
            ErrorUtils.reportConfigError(LOG, name, "baseDuty", "is missing");
        }

        if (Double.isNaN(tolerance)) {
            ErrorUtils.reportConfigError(LOG, name, "tolerance", "is missing");
        }

        ambChannel = ambientTemp == null ? null : allChannels.get(ambientTemp);
        if (ambChannel == null) {
            ErrorUtils.reportConfigError(LOG, name, "ambientTemp", "is missing or is not a Channel");
        }

        cabChannel = UTTemp == null ? null : allChannels.get(UTTemp);
        if (cabChannel == null) {
            ErrorUtils.reportConfigError(LOG, name, "UTTemp", "is missing or is not a Channel");
        }

        if (Double.isNaN(setTemp)) {
            ErrorUtils.reportConfigError(LOG, name, "setTemp", "is missing");
        }

        if (fanCntrl == null) {
            ErrorUtils.reportConfigError(LOG, name, "fanCntrl", "is missing");
        }

        // Null names are skipped; a name with no matching controller is reported, and the lookup
        // result is still added to maqControl.
        for (String cName : fanCntrl) {
            if (cName != null) {
                Maq20PWMControl ctrl = allFans.get(cName);
                if (ctrl == null) {
                    ErrorUtils.reportConfigError(LOG, name, "fanCntrl", "element (" + cName + ") is not a Maq20PWMControl");
                }
                maqControl.add(ctrl);
            }
        }

        // The configured gain is passed negated; setGain and setTimeConstant negate it the same
        // way, so the sign stays consistent after changes.
        pic = new PIController(-gain, timeConst);
        pic.setSmoothTime(smoothTime);
        pic.setAwGain(awGain);
        pic.setBaseOutput(baseDuty);
        pic.setInputRange(minInput, maxInput);
        pic.setOutputRange(minOutput, maxOutput);
        pic.setTolerance(tolerance);
        pic.setSetpoint(setTemp);
    }

    @ConfigurationParameterChanger
    public void setSetTemp(double temp) {
        setTemp = temp;
        if (pic != null) {
            pic.setSetpoint(setTemp);
        }
    }

    public double getSetTemp() {
        return setTemp;
    }

    @ConfigurationParameterChanger
    public void setGain(double gain) {
        this.gain = gain;
        if (pic != null) {
            pic.setPID(-gain, timeConst);
        }
    }

    public double getGain() {
        return gain;
    }

    /**
     * Rebuilds the PI terms with the current gain, negated as in postInit, and the new time
     * constant.
     */
    public void setTimeConstant(double time) {
        timeConst = time;
        pic.setPID(-gain, timeConst);
    }

    public double getTimeConstant() {
        return timeConst;
    }

    /**
     * Ignored while the loop runs; otherwise records duty as lastDuty so the no-argument startLoop
     * seeds the integral from it.
     */
    public synchronized void startLoop(double duty) {
        if (this.active) {
            return;
        }
        lastDuty = duty;
        startLoop();
    }

    public synchronized void startLoop() {

        if (this.active) {
            return;
        }
        // Resetting clears prior controller state, then the integral is set so that baseDuty plus
        // integral equals lastDuty; for example lastDuty 0.6 and baseDuty 0.4 give an integral of
        // 0.2.
        this.pic.reset();
        pic.setIntegral(lastDuty - baseDuty);
        this.active = true;
    }

    /**
     * Synchronized with iterateLoop, so an iteration in progress finishes first and later
     * iterations see active false; the fans are then driven to zero duty.
     */
    public synchronized void stopLoop() {
        this.active = false;
        this.setDutyCycle(0.0);
    }

    public boolean isLoopActive() {
        return this.active;
    }

    public void reset() {
        pic.reset();
    }

    /**
     * Writes to each fan in list order; the first exception skips the remaining fans and is
     * logged, not thrown.
     */
    private void setDutyCycle(double duty) {
        try {
            for (Maq20PWMControl ctrl : maqControl) {
                ctrl.setDutyCycle1(duty);
            }
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "Error setting {0} fan speed: {1}", new Object[]{name, ex});
        }
    }

    private synchronized void iterateLoop() {
        if (!this.active) {
            return;
        }

        // For example UTTemp 25.0 and ambient 22.0 give 3.0, or 25.0 with useAbsTemp; a NaN from
        // either channel makes the difference NaN and skips the update.
        double tempDiff = cabChannel.getValue() - (useAbsTemp ? 0.0 : ambChannel.getValue());

        if (!Double.isNaN(tempDiff)) {

            if (this.tempError) {
                LOG.log(Level.INFO, "{0} control loop iteration succeeded again", name);
                this.tempError = false;
            }

            // Wall-clock time in seconds is passed to the controller as the sample time.
            double tod = System.currentTimeMillis() / 1000.0;
            // lastDuty takes the new output even if the following write fails.
            lastDuty = pic.performPI(new double[]{tempDiff}, tod);
            setDutyCycle(lastDuty);

        } else if (!this.tempError) {
            LOG.log(Level.SEVERE, "{0} control loop iteration failed: temperature values not available", name);
            this.tempError = true;
        }
    }

}
