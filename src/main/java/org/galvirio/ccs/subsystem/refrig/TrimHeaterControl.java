/*
 * Drives one heater channel on a power device, either at a fixed manual power or through a PI
 * controller fed by a weighted average of several temperature channels, and disables the output
 * while any channel is over a temperature limit. build schedules two periodic tasks: iterateLoop,
 * which computes new power, and checkTempLimit, which sets the shared overTemp flag. postInit must
 * run before either task or any command acts, because it resolves the power device, fills
 * channelData and creates pic. The commands and both tasks share opState, overTemp, power and
 * lastPower, and all but setTemp and the weight methods are synchronized on the instance.
 */
package org.galvirio.ccs.subsystem.refrig;

import java.time.Duration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.galvirio.ccs.ConfigurationService;
import org.galvirio.ccs.command.annotations.Argument;
import org.galvirio.ccs.command.annotations.Command;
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
import org.galvirio.ccs.subsystem.refrig.constants.TrimHeaterOpState;
import org.galvirio.ccs.subsystem.refrig.data.RefrigException;

public class TrimHeaterControl implements HasLifecycle {

    public static final int NUM_COLD_RTDS = 8;
    public static final int NUM_CRYO_RTDS = 20;
    /**
     * Category name used for the PI controller parameters and for the update-time parameter
     * created in build.
     */
    private static final String PIC = "Pic";

    // Instance name
    @LookupPath
    private String name;
    // Periodic task service
    @LookupField(strategy = LookupField.Strategy.TREE)
    private AgentPeriodicTaskService periodicTaskService;
    // Subsystem configuration service
    @LookupField(strategy = LookupField.Strategy.TREE)
    private ConfigurationService configService;

    // Available power devices
    @LookupField(strategy = LookupField.Strategy.TREE)
    private final Map<String, PowerDevice> powerDevices = new HashMap<>();

    // Available temperature channels
    @LookupField(strategy = LookupField.Strategy.TREE)
    private final Map<String, Channel> allChannels = new HashMap<>();

    // PID controller parameters
    @ConfigurationParameter(category = PIC, isFinal = true, units = "unitless",
            description = "Control loop gain")
    private volatile double gain = Double.NaN;
    @ConfigurationParameter(category = PIC, isFinal = true, units = "second",
            description = "Integration time constant")
    private volatile double timeConst = Double.NaN;
    @ConfigurationParameter(category = PIC, isFinal = true, units = "second",
            description = "Input smoothing time")
    private volatile double smoothTime = Double.NaN;
    @ConfigurationParameter(category = PIC, isFinal = true, units = "unitless",
            description = "Anti-windup gain")
    private volatile double awGain = Double.NaN;
    @ConfigurationParameter(category = PIC, isFinal = true, units = "Watt",
            description = "Base power input")
    private volatile double basePower = Double.NaN;
    @ConfigurationParameter(category = PIC, isFinal = true, units = "unitless",
            description = "Maximum allowed on-target error (%)")
    private volatile double tolerance = Double.NaN;
    /**
     * The input and output limits go straight to pic in postInit; only minOutput is checked there,
     * so minInput and maxInput keep these defaults when not configured.
     */
    @ConfigurationParameter(category = PIC, isFinal = true, units = "Celsius",
            description = "Minimum allowed input temperature")
    private volatile double minInput = -200.;
    @ConfigurationParameter(category = PIC, isFinal = true, units = "Celsius",
            description = "Maximum allowed input temperature")
    private volatile double maxInput = 100.;
    @ConfigurationParameter(category = PIC, isFinal = true, units = "Watt",
            description = "Minimum allowed PID output power")
    private volatile double minOutput = 0.;
    /**
     * Left as NaN so that postInit can report it missing; minOutput defaults to 0 and postInit
     * rejects negative values.
     */
    @ConfigurationParameter(category = PIC, isFinal = true, units = "Watt",
            description = "Maximum allowed PID output power")
    private volatile double maxOutput = Double.NaN;

    // Temperature limit parameters
    @ConfigurationParameter(category = "Refrig", units = "Celsius",
            description = "The temperature limit causing heaters to be disabled")
    private volatile double tempLimit = Double.NaN;
    /**
     * Hysteresis for the limit: a channel is flagged at tempLimit and cleared only below tempLimit
     * minus this value. For example, with a limit of 30 and a deadband of 2, a channel is flagged
     * at 30, cleared below 28, and keeps its state between the two.
     */
    @ConfigurationParameter(category = "Refrig", units = "Celsius",
            description = "The temperature limit dead band")
    private volatile double tempDeadband = Double.NaN;
    /**
     * An empty map gives every channel weight 1; a non-empty map gives unlisted channels weight 0.
     * The map object is kept and its contents are replaced by setTempWeights.
     */
    @ConfigurationParameter(category = "Refrig", maxLength = 20, units = "unitless",
            description = "The map of temperature channel weights")
    private volatile Map<String, Double> tempWeights = new ConcurrentHashMap<>();

    // Name of the power device
    @ConfigurationParameter(category = "Refrig", isFinal = true, units = "unitless",
            description = "The name of the power device")
    private volatile String powerDevc;
    // Power channel number
    @ConfigurationParameter(category = "Refrig", isFinal = true, units = "unitless",
            description = "The power channel number")
    private volatile Integer powerChan;
    // Temperature channel names
    @ConfigurationParameter(category = "Refrig", isFinal = true, units = "unitless",
            description = "The names of the temperature channels")
    private volatile String[] tempChans;
    // Internal logger
    private static final Logger LOG = Logger.getLogger(TrimHeaterControl.class.getName());

    /**
     * Internal temperature channel data
     */
    static class ChannelData {

        /**
         * Channel resolved from allChannels in postInit, its averaging weight, and its own latched
         * over-temperature state, which checkTempLimit updates with hysteresis.
         */
        Channel channel;
        double weight;
        boolean overTemp;
    }

    // PI controller
    private PIController pic;
    // Power device
    private PowerDevice powerDevcC;
    // Temperature monitoring channels
    private final Map<String, ChannelData> channelData = new LinkedHashMap<>();
    // Last and current heater power (Watt)
    private volatile double lastPower;
    /**
     * power is the manual level requested by setPower; lastPower is the last value sent to the
     * device and seeds the integral when switching to TEMP.
     */
    private volatile double power;
    // Heater operation state
    private volatile TrimHeaterOpState opState;
    // Over temperature flag
    private volatile boolean overTemp = false;
    // Loop error flags
    private volatile boolean loopTempError = false;
    /**
     * Each flag makes a failure and its recovery get logged once per change instead of on every
     * task run.
     */
    private volatile boolean limitTempError = false;

    public TrimHeaterControl() {
    }

    @Override
    public void build() {
        // Describes the update-time parameter of the iterate task so its 10 s period can be
        // configured; the temperature check keeps a fixed 2 s period.
        ConfigurationParameterDescription desc = new ConfigurationParameterDescription()
                .withCategory(PIC).withName("updateTime").withUnits("ms")
                .withDescription("Periodic task " + name + " update time");
        AgentPeriodicTask pt = new AgentPeriodicTask(name + "-iterate", this::iterateLoop).
                withPeriod(Duration.ofMillis(10000)).withPeriodParameterDescription(desc);
        periodicTaskService.scheduleAgentPeriodicTask(pt);
        pt = new AgentPeriodicTask(name + "-tempCheck", this::checkTempLimit).
                withPeriod(Duration.ofMillis(2000));
        periodicTaskService.scheduleAgentPeriodicTask(pt);
    }

    @Override
    public void postInit() {
        // Check PIC parameters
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
        if (Double.isNaN(basePower)) {
            ErrorUtils.reportConfigError(LOG, name, "basePower", "is missing");
        }
        if (Double.isNaN(tolerance)) {
            ErrorUtils.reportConfigError(LOG, name, "tolerance", "is missing");
        }
        if (Double.isNaN(maxOutput)) {
            ErrorUtils.reportConfigError(LOG, name, "maxOutput", "is missing");
        }
        if (minOutput < 0) {
            ErrorUtils.reportConfigError(LOG, name, "minOutput", "value ("
                    + minOutput + ") must be non-negative");
        }

        // Check power devc & channel
        if (powerDevc == null) {
            ErrorUtils.reportConfigError(LOG, name, "powerDevc", "is missing");
        }
        powerDevcC = powerDevices.get(powerDevc);
        if (powerDevcC == null) {
            ErrorUtils.reportConfigError(LOG, name, "powerDevc", powerDevc + " doesn't exist");
        }
        if (powerChan == null) {
            ErrorUtils.reportConfigError(LOG, name, "powerChan", "is missing");
        }

        // Check temperature channels, and initialize dependent structures
        if (tempChans == null) {
            ErrorUtils.reportConfigError(LOG, name, "tempChans", "is missing");
        }
        // One ChannelData is made per configured name; the LinkedHashMap keeps configuration
        // order, which getTempChannelNames and both loops follow.
        for (String cName : tempChans) {
            Channel chan = allChannels.get(cName);
            if (chan == null) {
                ErrorUtils.reportConfigError(LOG, name, "tempChans", "element " + cName + " doesn't exist");
            }
            ChannelData cData = new ChannelData();
            channelData.put(cName, cData);
            cData.channel = chan;
            if (tempWeights.isEmpty()) {
                cData.weight = 1.;
            } else {
                Double value = tempWeights.get(cName);
                cData.weight = value == null ? 0. : value;
            }
        }
        // Runs after the loop because it validates weight keys against channelData, which the loop
        // has just filled.
        checkTempWeights(tempWeights);
        // Check temperature limit parameters
        if (Double.isNaN(tempLimit)) {
            ErrorUtils.reportConfigError(LOG, name, "tempLimit", "is missing");
        }
        if (Double.isNaN(tempDeadband)) {
            ErrorUtils.reportConfigError(LOG, name, "tempDeadband", "is missing");
        }
        // A NaN deadband fails this comparison, so it is reported only by the missing check above.
        if (tempDeadband <= 0.) {
            ErrorUtils.reportConfigError(LOG, name, "tempDeadband", "is non-positive");
        }
        // Initialize PID controller
        pic = new PIController(gain, timeConst);
        pic.setSmoothTime(smoothTime);
        pic.setAwGain(awGain);
        pic.setBaseOutput(basePower);
        pic.setInputRange(minInput, maxInput);
        pic.setOutputRange(minOutput, maxOutput);
        pic.setTolerance(tolerance);
    }

    @ConfigurationParameterChanger
    public void setTempWeights(Map<String, Double> weights) {
        // channelData is filled only in postInit, so before that the new map is only stored and
        // weights are applied when postInit builds the channel data.
        if (!channelData.isEmpty()) { // This excludes the initial call before postInit
            checkTempWeights(weights);
            for (ChannelData cData : channelData.values()) {
                // Every weight is reset to the default before the map is applied, so a channel
                // dropped from the map no longer keeps its old weight. For channels A, B and C,
                // the map {A=2} gives A 2, B 0 and C 0, while an empty map gives all three 1.
                cData.weight = weights.isEmpty() ? 1. : 0.;
            }
            for (Map.Entry<String, Double> entry : weights.entrySet()) {
                ChannelData cData = channelData.get(entry.getKey());
                // Keys that name no channel are skipped here; checkTempWeights has already
                // reported them.
                if (cData != null) {
                    cData.weight = entry.getValue();
                }
            }
        }
        // The contents are replaced rather than the field, so tempWeights stays the same map
        // object.
        tempWeights.clear();
        tempWeights.putAll(weights);
    }

    @Command(type = Command.CommandType.QUERY, description = "Get the list of temperature channel names")
    public String getTempChannelNames() {
        // Returns the names in configuration order, formatted as the key set prints, for example
        // "[A, B]".
        return channelData.keySet().toString();
    }

    @Command(type = Command.CommandType.ACTION, description = "Set a temperature weight")
    public void setTempWeight(@Argument(description = "Channel name") String cName,
            @Argument(description = "Channel weight") double weight) throws RefrigException {
        // Works on a copy with the one entry added and hands the whole map to
        // configService.change, so the weights are not edited in place.
        Map<String, Double> weights = new HashMap<>();
        weights.putAll(tempWeights);
        weights.put(cName, weight);
        configService.change(name, "tempWeights", weights);
    }

    public PowerDevice getPowerDevice() {
        return powerDevcC;
    }

    public int getPowerChannel() {
        return powerChan;
    }

    /**
     * Set the manual power level.
     *
     * @param value the power value (Watt).
     */
    @Command(type = Command.CommandType.ACTION, description = "Set the manual power level")
    public synchronized void setPower(@Argument(description = "Power (W)") double value) {
        // The value is always stored but reaches the device only in POWER state; a level set in
        // OFF or TEMP is applied at the next switch to POWER.
        power = value;
        if (opState == TrimHeaterOpState.POWER) {
            powerDevcC.setPower(powerChan, power);
            lastPower = power;
        }
    }

    /**
     * Set the PID regulation temperature.
     *
     * @param value temperature setpoint (Celsius).
     */
    public void setTemp(double value) {
        // Not synchronized; it needs pic, so it works only after postInit.
        pic.setSetpoint(value);
    }

    /**
     * Set heater operation state.
     */
    @Command(type = Command.CommandType.ACTION, description = "Set the heater operation state")
    public synchronized void setOpState(@Argument(description = "Operation state") TrimHeaterOpState state) {
        // OFF only disables the output and leaves the device power as it was. POWER enables the
        // output unless over temperature and applies the manual level. TEMP resets the controller
        // and seeds its integral with lastPower minus basePower; for example, 5 W last applied
        // with a 3 W base gives 2. Output stays disabled while overTemp is set, and checkTempLimit
        // re-enables it when the condition clears.
        opState = state;
        switch (state) {
            case OFF:
                powerDevcC.enableOutput(powerChan, false);
                break;
            case POWER:
                powerDevcC.enableOutput(powerChan, !overTemp);
                powerDevcC.setPower(powerChan, power);
                lastPower = power;
                break;
            case TEMP:
                pic.reset();
                pic.setIntegral(lastPower - basePower);
                powerDevcC.enableOutput(powerChan, !overTemp);
                break;
        }
    }

    /**
     * Get over temperature status.
     *
     * @return "true" if it is, "false" otherwise.
     */
    public boolean isOverTemp() {
        return overTemp;
    }

    /**
     * Control loop: calculate new heater power.
     */
    private synchronized void iterateLoop() {
        // Outside TEMP, or while over temperature, the loop sends nothing and lastPower keeps its
        // value.
        if (opState == TrimHeaterOpState.TEMP && !overTemp) {
            double temp = 0., weight = 0.;
            // Weighted average over channels with a valid reading. For example, A=20 with weight
            // 1, B=NaN, and C=26 with weight 2 give (20 + 52) / 3 = 24. If every reading is NaN,
            // or every valid channel has weight 0, the total weight is 0 and the iteration is
            // skipped with a single error log.
            for (ChannelData cData : channelData.values()) {
                double value = cData.channel.getValue();
                if (!Double.isNaN(value)) {
                    temp += cData.weight * value;
                    weight += cData.weight;
                }
            }
            if (weight > 0.) {
                if (loopTempError) {
                    LOG.log(Level.INFO, "{0} control loop iteration succeeded again", name);
                    loopTempError = false;
                }
                double avgTemp = temp / weight;
                LOG.log(Level.FINE, "{0} control loop average temperature = {1}",
                        new Object[]{name, avgTemp});
                // The timestamp passed to the controller is wall-clock time in seconds, with
                // fractional milliseconds.
                double tod = System.currentTimeMillis() / 1000.;
                // The controller result becomes lastPower and goes straight to the device.
                lastPower = pic.performPI(new double[]{avgTemp}, tod);
                powerDevcC.setPower(powerChan, lastPower);
            } else if (!loopTempError) {
                LOG.log(Level.SEVERE, "{0} control loop iteration failed: no valid temperatures available",
                        name);
                loopTempError = true;
            }
        }
    }

    /**
     * Check temperature limit. Disable heaters for over temperature and enable
     * when temperatures return down below the low limit.
     */
    private synchronized void checkTempLimit() {
        // The result is true if any channel with a valid reading is flagged. A channel reading NaN
        // keeps its own flag but does not count in this run.
        int nValidChan = 0;
        boolean newOverTemp = false;
        for (ChannelData cData : channelData.values()) {
            double temp = cData.channel.getValue();
            if (!Double.isNaN(temp)) {
                ++nValidChan;
                if (temp < tempLimit - tempDeadband) {
                    cData.overTemp = false;
                } else if (temp >= tempLimit) {
                    cData.overTemp = true;
                }
                if (cData.overTemp) {
                    newOverTemp = true;
                }
            }
        }
        // With no valid reading, overTemp and the output stay as they were; only the error is
        // logged.
        if (nValidChan == 0) {
            if (!limitTempError) {
                LOG.log(Level.SEVERE, "{0} temperature check failed: no valid temperatures available",
                        name);
                limitTempError = true;
            }
        } else {
            if (limitTempError) {
                LOG.log(Level.INFO, "{0} temperature check succeeded again", name);
                limitTempError = false;
            }
            // Acts only when the combined state changes. Entering over temperature disables the
            // output. Leaving it re-enables the output only if an operation state has been set and
            // it is not OFF; for example, TEMP gets the output back, while OFF or an unset state
            // does not.
            if (newOverTemp ^ overTemp) {
                overTemp = newOverTemp;
                powerDevcC.enableOutput(powerChan,
                        overTemp ? false : opState != null && opState != TrimHeaterOpState.OFF);
            }
        }
    }

    /**
     * Checks only the keys present in the map; channels absent from it are allowed. Each key must
     * name a configured channel and must have a non-negative value.
     */
    private void checkTempWeights(Map<String, Double> weights) {
        for (Map.Entry<String, Double> entry : weights.entrySet()) {
            String cName = entry.getKey();
            if (channelData.get(cName) == null) {
                ErrorUtils.reportConfigError(LOG, name, "tempWeights", "element " + cName + " doesn't exist");
            }
            if (entry.getValue() < 0.) {
                ErrorUtils.reportConfigError(LOG, name, "tempWeights", "element " + cName + " has negative value");
            }
        }
    }
}
