/*
 * Runs one PI controller per VPC heater. Each controller holds the gap between that heater's
 * control channel and the shared reference channel at the heater's delta temperature. init creates
 * the controllers with the configured gain, time constant and output range. Callers adjust
 * setpoints and switch the loop on or off, while a periodic task reads the channels and drives the
 * sibling MAQ20's simulated heater with the mean controller output. The active flag is the only
 * link between command threads and the task thread.
 */
package org.galvirio.ccs.subsystem.utility;

import java.time.Duration;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.galvirio.ccs.commons.annotations.ConfigurationParameter;
import org.galvirio.ccs.commons.annotations.LookupField;
import org.galvirio.ccs.commons.annotations.LookupName;
import org.galvirio.ccs.commons.annotations.LookupPath;
import org.galvirio.ccs.framework.AgentPeriodicTask;
import org.galvirio.ccs.framework.HasLifecycle;
import org.galvirio.ccs.monitor.Channel;
import org.galvirio.ccs.services.AgentPeriodicTaskService;
import org.galvirio.ccs.subsystem.common.ErrorUtils;
import org.galvirio.ccs.subsystem.common.PIController;
import org.galvirio.ccs.subsystem.utility.data.UtilityException;

/**
 * The VPC temperature control of the purge test: one PI loop per VPC heater, each holding the
 * difference between its control temperature ({@code ctrlTempChans}, by heater id) and the
 * reference temperature ({@code refTempChan}) at the heater's delta temperature. While the loops
 * run, every {@code updateTime} ms the mean of their outputs goes to the simulated heater of the
 * MAQ20 system beside this component.
 */
public class VpcControlPT implements HasLifecycle {

    private static final Logger LOG = Logger.getLogger(VpcControlPT.class.getName());

    @LookupName
    private String name;
    @LookupPath
    private String path;
    @LookupField(strategy = LookupField.Strategy.TREE)
    private AgentPeriodicTaskService periodicTaskService;
    @LookupField(strategy = LookupField.Strategy.SIBLINGS)
    private Maq20DevicePT maqDevice;

    /**
     * Every controller shares these tuning values; updateTime is the task period in milliseconds.
     */
    @ConfigurationParameter(isFinal = true)
    private volatile double gain = 1.0;
    @ConfigurationParameter(isFinal = true)
    private volatile double timeConst = 60.0;
    @ConfigurationParameter(isFinal = true)
    private volatile double minOutput = 0.0;
    @ConfigurationParameter(isFinal = true)
    private volatile double maxOutput = 10.0;
    @ConfigurationParameter(isFinal = true)
    private volatile int updateTime = 10000;

    /**
     * Index j of this list is heater j, so callers' heater ids must be below its size.
     */
    private List<Channel> ctrlTempChans;
    private Channel refTempChan;

    private PIController[] pics;
    private double[] deltaTemps;
    /**
     * Command threads write this flag and the periodic task reads it.
     */
    private volatile boolean active;

    @Override
    public void build() {
        // The task runs even while the loop is inactive; iterateLoop simply returns in that case.
        periodicTaskService.scheduleAgentPeriodicTask(new AgentPeriodicTask("vpc-loop-" + name, this::iterateLoop)
                .withPeriod(Duration.ofMillis(updateTime)));
    }

    @Override
    public void init() {
        if (ctrlTempChans == null || ctrlTempChans.isEmpty()) {
            ErrorUtils.reportConfigError(LOG, path, "ctrlTempChans", "has not been specified");
        }
        if (refTempChan == null) {
            ErrorUtils.reportConfigError(LOG, path, "refTempChan", "has not been specified");
        }
        if (maqDevice == null) {
            ErrorUtils.reportConfigError(LOG, path, "Maq20DevicePT", "has not been defined");
        }
        pics = new PIController[ctrlTempChans.size()];
        // Delta temperatures start at 0.0 until setDeltaTemp is called.
        deltaTemps = new double[pics.length];
        for (int j = 0; j < pics.length; j++) {
            pics[j] = new PIController(gain, timeConst);
            pics[j].setOutputRange(minOutput, maxOutput);
        }
    }

    public double getDeltaTemp(int htr) {
        return deltaTemps[htr];
    }

    public void setDeltaTemp(int htr, double temp) {
        deltaTemps[htr] = temp;
        // The controller's setpoint changes at once, whether or not the loop is running.
        pics[htr].setSetpoint(temp);
    }

    public void startLoop() {
        if (active) {
            // Calling start again while running does not reset the controllers.
            return;
        }
        for (int j = 0; j < pics.length; j++) {
            // Each start resets every controller and then reapplies its stored setpoint, so a new
            // run does not carry over the previous run's state.
            pics[j].reset();
            pics[j].setSetpoint(deltaTemps[j]);
        }
        active = true;
    }

    public void stopLoop() {
        // Stopping only clears the flag and writes nothing to the heater.
        active = false;
    }

    private void iterateLoop() {
        if (!active) {
            return;
        }
        double refTemp = refTempChan.getValue();
        double[] deltas = new double[pics.length];
        for (int j = 0; j < pics.length; j++) {
            // For example, a control reading of 22.5 with a reference of 20.0 gives 2.5, which the
            // controller compares with its setpoint. A NaN from either channel skips the whole
            // iteration, with no controller updates and no output.
            deltas[j] = ctrlTempChans.get(j).getValue() - refTemp;
            if (Double.isNaN(deltas[j])) {
                LOG.log(Level.SEVERE, "{0} control loop iteration skipped: no valid temperature", path);
                return;
            }
        }
        // The controllers are given the current time in seconds as a double.
        double time = System.currentTimeMillis() / 1000.0;
        double output = 0.0;
        for (int j = 0; j < pics.length; j++) {
            // Each output is divided by the controller count, which yields the mean; for example,
            // outputs of 6.0 and 4.0 give 5.0. Because each output lies within the output range,
            // the mean does too.
            output += pics[j].performPI(new double[]{deltas[j]}, time) / pics.length;
        }
        try {
            maqDevice.setSimHeater(output);
        } catch (UtilityException e) {
            // The controllers have already advanced by this point; only the heater write is lost.
            LOG.log(Level.SEVERE, "{0} control loop iteration failed: {1}", new Object[]{path, e.getMessage()});
        }
    }
}
