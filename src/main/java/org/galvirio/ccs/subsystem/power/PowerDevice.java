/*
 * Drives one power supply through an N6487 driver and exposes its outputs as the PowerControl
 * children looked up below it. The monitor framework calls initDevice, then initialize to open the
 * connection, then checkChannel and readChannel for monitored voltage and current. Every read or
 * write checks that the device is online and that the channel lies in firstChan to lastChan. On
 * and off delays live in arrays indexed by chan - firstChan. powerOn and powerOff push every
 * control's settings, then switch outputs in order of rising delay. waitPowerOn and waitPowerOff
 * poll the outputs until all match or the timeout passes.
 */
package org.galvirio.ccs.subsystem.power;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.galvirio.ccs.commons.annotations.ConfigurationParameter;
import org.galvirio.ccs.commons.annotations.LookupField;
import org.galvirio.ccs.drivers.commons.DriverException;
import org.galvirio.ccs.drivers.keithley.N6487;
import org.galvirio.ccs.monitor.Device;
import org.galvirio.ccs.monitor.MonitorLogUtils;
import org.galvirio.ccs.subsystem.power.config.Power;
import org.galvirio.ccs.subsystem.power.data.PowerChanState;
import org.galvirio.ccs.subsystem.power.data.PowerException;
import org.galvirio.ccs.utilities.logging.Logger;

/**
 * A power supply, reached through its driver at {@code devcId}, whose output channels
 * (firstChan to lastChan) are the {@link PowerControl}s below it. Its monitor channels read the
 * output voltage ({@code VOLTAGE}) or current ({@code CURRENT}) of a hardware channel. The
 * power-on and power-off delays (s) are kept here: powering on or off writes the settings, then
 * switches the outputs in the order of their delays, waiting the delays' differences.
 */
public class PowerDevice extends Device {

    private static final Logger LOG = Logger.getLogger(PowerDevice.class.getName());
    private static final int TYPE_VOLTAGE = 0, TYPE_CURRENT = 1;

    @ConfigurationParameter(name = "devcId", category = "Power", isFinal = true, description = "Device identifier")
    protected volatile String devcId;

    @LookupField(strategy = LookupField.Strategy.CHILDREN)
    private final Map<String, PowerControl> controls = new LinkedHashMap<>();

    private final String desc;
    private final N6487 driver;
    private final int connType, firstChan, lastChan;
    private final double[] onDelays, offDelays;

    public PowerDevice(String desc, N6487 driver, int connType, int firstChan, int lastChan) {
        this.desc = desc;
        this.driver = driver;
        this.connType = connType;
        this.firstChan = firstChan;
        this.lastChan = lastChan;
        // One delay slot per channel: with firstChan 1 and lastChan 4 there are 4 slots, and
        // channel 3 uses index 2.
        onDelays = new double[lastChan - firstChan + 1];
        offDelays = new double[lastChan - firstChan + 1];
    }

    @Override
    protected void initDevice() {
        if (devcId == null) {
            MonitorLogUtils.reportConfigError(LOG, name, "devcId", "is missing");
        }
        // Built even when devcId is missing, in which case it ends with "(null)".
        fullName = desc + " (" + devcId + ")";
    }

    @Override
    protected void initialize() {
        try {
            driver.open(connType, devcId);
            setOnline(true);
            LOG.info("Connected to " + fullName);
        } catch (DriverException exc) {
            // Logs only on the first attempt; inited is then set whatever the result, so repeated
            // connection retries stay quiet.
            if (!inited) {
                LOG.error("Error connecting to " + fullName + ": " + exc);
            }
        }
        inited = true;
    }

    @Override
    protected void close() {
        // Close errors are ignored, so shutdown carries on.
        try {
            driver.close();
        } catch (DriverException exc) {
        }
    }

    @Override
    protected int[] checkChannel(String name, int hwChan, String type, String subtype) throws Exception {
        // Type is matched case-insensitively; t, the code that readChannel later tests, is -1 when
        // the type is unknown.
        int t = type.equalsIgnoreCase("VOLTAGE") ? TYPE_VOLTAGE : type.equalsIgnoreCase("CURRENT") ? TYPE_CURRENT : -1;
        if (t < 0) {
            MonitorLogUtils.reportError(LOG, name, "type", type);
        }
        if (hwChan < firstChan || hwChan > lastChan) {
            MonitorLogUtils.reportError(LOG, name, "hwChan", hwChan);
        }
        return new int[]{t, 0};
    }

    @Override
    protected double readChannel(int hwChan, int type) {
        try {
            // Any type other than TYPE_VOLTAGE reads current, and a failed read, including an
            // offline device, yields NaN instead of an exception.
            return type == TYPE_VOLTAGE ? readVoltage(hwChan) : readCurrent(hwChan);
        } catch (PowerException exc) {
            return Double.NaN;
        }
    }

    public int getMinChannel() {
        return firstChan;
    }

    public int getMaxChannel() {
        return lastChan;
    }

    private void check(int chan) throws PowerException {
        // The online test comes first, so an offline device reports offline even for a bad channel
        // number.
        if (!online) {
            throw new PowerException(getFullName() + " is offline");
        }
        if (chan < firstChan || chan > lastChan) {
            throw new PowerException("Invalid channel " + chan + " for " + getFullName());
        }
    }

    public void writeVoltage(double value, int chan) throws PowerException {
        check(chan);
        try {
            // The channel is range-checked, but the driver call itself takes no channel argument.
            driver.setVoltage(value);
        } catch (DriverException exc) {
            throw new PowerException(exc);
        }
    }

    public double readVoltage(int chan) throws PowerException {
        check(chan);
        try {
            return driver.readVoltage();
        } catch (DriverException exc) {
            throw new PowerException(exc);
        }
    }

    public void writeCurrent(double value, int chan) throws PowerException {
        check(chan);
        try {
            driver.setCurrentLimit(value);
        } catch (DriverException exc) {
            throw new PowerException(exc);
        }
    }

    public double readCurrent(int chan) throws PowerException {
        check(chan);
        try {
            return driver.readCurrent();
        } catch (DriverException exc) {
            throw new PowerException(exc);
        }
    }

    public void writeOnDelay(double value, int chan) throws PowerException {
        check(chan);
        // Stores the delay only; nothing is sent to the hardware until switchOutputs uses it.
        onDelays[chan - firstChan] = value;
    }

    public void writeOffDelay(double value, int chan) throws PowerException {
        check(chan);
        offDelays[chan - firstChan] = value;
    }

    public void writeOutput(boolean on, int chan) throws PowerException {
        check(chan);
        try {
            driver.setOutput(on);
        } catch (DriverException exc) {
            throw new PowerException(exc);
        }
    }

    public boolean readOutput(int chan) throws PowerException {
        check(chan);
        try {
            return driver.getOutput();
        } catch (DriverException exc) {
            throw new PowerException(exc);
        }
    }

    /** The state of each channel. */
    public List<PowerChanState> getPowerState() {
        List<PowerChanState> states = new ArrayList<>();
        // One entry per PowerControl, in lookup order.
        for (PowerControl ctrl : controls.values()) {
            states.add(ctrl.getState());
        }
        return states;
    }

    /** The settings of the channels, under the device's name. */
    public Power getPowerConfig() {
        List<Power.Channel> chans = new ArrayList<>();
        for (PowerControl ctrl : controls.values()) {
            chans.add(ctrl.getConfig());
        }
        return new Power(getName(), chans.toArray(new Power.Channel[0]));
    }

    /** Changes the settings of the channels named, without writing them to the hardware. */
    public void setPowerConfig(Power power) throws PowerException {
        for (Power.Channel chan : power.getChannels()) {
            // Matches a channel by the name in its current config and uses the first match.
            // Channels applied before an unknown name stay changed when the exception is thrown.
            PowerControl ctrl = controls.values().stream().filter(c -> c.getConfig().getName().equals(chan.getName()))
                    .findFirst().orElseThrow(() -> new PowerException("No channel " + chan.getName() + " in " + getName()));
            ctrl.setConfig(chan);
        }
    }

    public void powerOn() throws PowerException {
        switchOutputs(true);
    }

    public void powerOff() throws PowerException {
        switchOutputs(false);
    }

    private void switchOutputs(boolean on) throws PowerException {
        for (PowerControl ctrl : controls.values()) {
            // Every control writes its full settings before any output is switched.
            ctrl.writeAll();
        }
        double[] delays = on ? onDelays : offDelays;
        List<PowerControl> order = new ArrayList<>(controls.values());
        // Ascending delay order makes each difference below non-negative, so the waits add up to
        // each channel's own delay.
        order.sort(Comparator.comparingDouble(c -> delays[c.getHwChan() - firstChan]));
        // Starting from the smallest delay means the first output switches at once. For delays 0,
        // 2 and 5 s the waits are 0, 2000 and 3000 ms.
        double done = order.isEmpty() ? 0 : delays[order.get(0).getHwChan() - firstChan];
        for (PowerControl ctrl : order) {
            double delay = delays[ctrl.getHwChan() - firstChan];
            // A fractional remainder of a millisecond is truncated by the long cast.
            sleep((long) (1000 * (delay - done)));
            done = delay;
            ctrl.writeOutput(on);
        }
    }

    public void waitPowerOn(int timeout) throws PowerException {
        waitOutputs(true, timeout);
    }

    public void waitPowerOff(int timeout) throws PowerException {
        waitOutputs(false, timeout);
    }

    /** Waits until every output reads back as wanted; throws after timeout ms. */
    private void waitOutputs(boolean on, int timeout) throws PowerException {
        long end = System.currentTimeMillis() + timeout;
        while (true) {
            boolean done = true;
            for (PowerControl ctrl : controls.values()) {
                // The non-short-circuit &= reads every output on each pass, even after one
                // mismatch.
                done &= ctrl.readOutput() == on;
            }
            if (done) {
                return;
            }
            // The deadline is checked only after a full read, so a timeout of 0 still allows one
            // pass.
            if (System.currentTimeMillis() >= end) {
                throw new PowerException(getFullName() + ": outputs not " + (on ? "on" : "off") + " after " + timeout + " ms");
            }
            sleep(50);
        }
    }

    private static void sleep(long millis) throws PowerException {
        if (millis <= 0) {
            return;
        }
        try {
            // Restores the interrupt flag before wrapping, so callers up the stack can still see
            // the interruption.
            Thread.sleep(millis);
        } catch (InterruptedException exc) {
            Thread.currentThread().interrupt();
            throw new PowerException(exc);
        }
    }
}
