/*
 * Drives one trim heater through a PathfinderPowerDevice in the OFF, POWER or TEMP op state. build
 * schedules iterateLoop every 10 s, and init checks the configuration and creates the PI
 * controller with its output clamped to 0-1. Because setOpState, setTemp and the loop all use that
 * controller, init must run before any of them. In OFF or POWER state, setOpState and setPower
 * apply a fraction directly. In TEMP state the loop computes the fraction and stores it in power,
 * so switching back to POWER keeps the last loop output.
 */
package org.galvirio.ccs.subsystem.pathfinder;

import java.time.Duration;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.galvirio.ccs.commons.annotations.ConfigurationParameter;
import org.galvirio.ccs.commons.annotations.LookupField;
import org.galvirio.ccs.commons.annotations.LookupName;
import org.galvirio.ccs.framework.AgentPeriodicTask;
import org.galvirio.ccs.framework.HasLifecycle;
import org.galvirio.ccs.monitor.Channel;
import org.galvirio.ccs.services.AgentPeriodicTaskService;
import org.galvirio.ccs.subsystem.common.ErrorUtils;
import org.galvirio.ccs.subsystem.common.PIController;
import org.galvirio.ccs.subsystem.pathfinder.constants.TrimHeaterOpState;
import org.galvirio.ccs.subsystem.pathfinder.data.VacuumException;

/**
 * A PathFinder trim heater, on channel {@code powerChan} of the power device: off, at a set power
 * fraction, or regulated by a PI loop (every 10 s) toward a set temperature, the weighted mean
 * of the channels {@code tempChans} ({@code tempWeights}, all 1 when unset) that read.
 */
public class TrimHeaterControl implements HasLifecycle {

    private static final String PIC = "Pic";

    @LookupName
    private String name;
    @LookupField(strategy = LookupField.Strategy.TREE)
    private AgentPeriodicTaskService periodicTaskService;
    @LookupField(strategy = LookupField.Strategy.TREE)
    private PathfinderPowerDevice powerDevc;

    /**
     * NaN marks the value as unset, which init reports.
     */
    @ConfigurationParameter(category = PIC, isFinal = true, units = "unitless", description = "Control loop gain")
    private volatile double gain = Double.NaN;
    @ConfigurationParameter(category = PIC, isFinal = true, units = "second", description = "Integration time constant")
    private volatile double timeConst = Double.NaN;
    @ConfigurationParameter(category = "Vacuum", isFinal = true, units = "unitless", description = "The power channel number")
    private volatile int powerChan;

    private List<Channel> tempChans;
    private double[] tempWeights;

    private static final Logger LOG = Logger.getLogger(TrimHeaterControl.class.getName());

    private PIController pic;
    private volatile TrimHeaterOpState opState = TrimHeaterOpState.OFF;
    private volatile double power;

    @Override
    public void build() {
        // The task runs in every state, but iterateLoop returns at once unless the state is TEMP.
        periodicTaskService.scheduleAgentPeriodicTask(
                new AgentPeriodicTask(name + "-loop", this::iterateLoop).withPeriod(Duration.ofMillis(10000)));
    }

    @Override
    public void init() {
        if (Double.isNaN(gain)) {
            ErrorUtils.reportConfigError(LOG, name, "gain", "is missing");
        }
        if (Double.isNaN(timeConst)) {
            ErrorUtils.reportConfigError(LOG, name, "timeConst", "is missing");
        }
        if (powerDevc == null) {
            ErrorUtils.reportConfigError(LOG, name, "power device", "is missing");
        }
        if (tempChans == null) {
            ErrorUtils.reportConfigError(LOG, name, "tempChans", "is missing");
        }
        if (tempWeights != null && tempWeights.length != tempChans.size()) {
            ErrorUtils.reportConfigError(LOG, name, "tempWeights and tempChans", "have different numbers of elements");
        }
        // gain and timeConst are final parameters, so the controller is built only once, here.
        pic = new PIController(gain, timeConst);
        pic.setOutputRange(0.0, 1.0);
    }

    public int getPowerChannel() {
        return powerChan;
    }

    public synchronized void setOpState(TrimHeaterOpState state) {
        opState = state;
        if (state == TrimHeaterOpState.TEMP) {
            // Resetting the controller and seeding its integral with the last power fraction makes
            // regulation start from the fraction already in use.
            pic.reset();
            pic.setIntegral(power);
        } else {
            // Leaving TEMP for OFF applies 0. Entering POWER reapplies the stored fraction, which
            // may be the last loop output.
            apply(state == TrimHeaterOpState.POWER ? power : 0.0);
        }
    }

    public void setTemp(double temp) {
        pic.setSetpoint(temp);
    }

    /** Sets the power fraction (0 to 1), applied in POWER state. */
    public synchronized void setPower(double fraction) {
        // The fraction is stored in every state, so it takes effect when POWER is next entered. It
        // is not range-checked here.
        power = fraction;
        if (opState == TrimHeaterOpState.POWER) {
            apply(power);
        }
    }

    /**
     * Device failures are logged, not thrown, so a setter or the periodic loop keeps going after
     * an error.
     */
    private void apply(double fraction) {
        try {
            powerDevc.setHeaterPower(powerChan, fraction);
        } catch (VacuumException e) {
            LOG.log(Level.SEVERE, "Error setting {0} power: {1}", new Object[]{name, e});
        }
    }

    private synchronized void iterateLoop() {
        if (opState != TrimHeaterOpState.TEMP) {
            return;
        }
        // Channels that read NaN are skipped along with their weights. For example, readings 10,
        // NaN, 14 with weights 1, 2, 3 give (10 + 42) / 4 = 13.
        double temp = 0.0, weight = 0.0;
        for (int j = 0; j < tempChans.size(); j++) {
            double value = tempChans.get(j).getValue(), w = tempWeights == null ? 1.0 : tempWeights[j];
            if (!Double.isNaN(value)) {
                temp += w * value;
                weight += w;
            }
        }
        // When no channel reads, nothing is applied and the heater keeps its last power.
        if (weight > 0.0) {
            // Time is passed in seconds. The output replaces power, so a later switch to POWER
            // holds it.
            power = pic.performPI(new double[]{temp / weight}, System.currentTimeMillis() / 1000.0);
            apply(power);
        }
    }
}
