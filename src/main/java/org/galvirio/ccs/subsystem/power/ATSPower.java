/*
 * Supervises the power channels through injected devices and controls, and publishes their state
 * on the status bus. postInit checks that every required channel has a control, and postStart
 * takes the HV bias device out of the general device map. That leaves power on/off loops acting
 * only on the remaining devices, with HV bias handled separately. Every command re-reads the
 * cached on/off flags in powerOn and then publishes an ATSPowerState. A periodic task publishes
 * per-channel state every 10 seconds.
 */
package org.galvirio.ccs.subsystem.power;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.galvirio.ccs.Subsystem;
import org.galvirio.ccs.bus.data.KeyValueData;
import org.galvirio.ccs.command.annotations.Argument;
import org.galvirio.ccs.command.annotations.Command;
import org.galvirio.ccs.commons.annotations.LookupField;
import org.galvirio.ccs.framework.AgentPeriodicTask;
import org.galvirio.ccs.framework.HasLifecycle;
import org.galvirio.ccs.services.AgentPeriodicTaskService;
import org.galvirio.ccs.subsystem.power.data.ATSPowerState;
import org.galvirio.ccs.subsystem.power.data.PowerChanState;
import org.galvirio.ccs.subsystem.power.data.PowerException;
import org.galvirio.ccs.utilities.logging.Logger;

public class ATSPower implements HasLifecycle {

    private static final String HV_BIAS_CHAN = "HVBias";
    private static final String DPHI_CHAN = "DPHI";
    /**
     * Names of the required channels, indexed 0–7. The same index is used into powerOn, and
     * isPowerOn treats index 7 (HV bias) specially.
     */
    private static final String pwrChannels[] = new String[8];

    private static final int POWER_TIMEOUT = 2000;

    private static final Logger LOG = Logger.getLogger(ATSPower.class.getName());

    static {
        pwrChannels[0] = "Digital";
        pwrChannels[1] = "Analog";
        pwrChannels[2] = "ClockHigh";
        pwrChannels[3] = "ClockLow";
        pwrChannels[4] = "OD";
        pwrChannels[5] = "Heater";
        pwrChannels[6] = DPHI_CHAN;
        pwrChannels[7] = HV_BIAS_CHAN;
    }

    @LookupField(strategy = LookupField.Strategy.TOP)
    private Subsystem subsys;

    @LookupField(strategy = LookupField.Strategy.TREE)
    private AgentPeriodicTaskService pts;

    /**
     * LinkedHashMap keeps insertion order, so the loops below visit devices in the order the
     * lookup filled them.
     */
    @LookupField(strategy = LookupField.Strategy.CHILDREN)
    private final Map<String, PowerDevice> pwrDevices = new LinkedHashMap<>();

    @LookupField(strategy = LookupField.Strategy.DESCENDANTS)
    private final Map<String, PowerControl> pwrControls = new LinkedHashMap<>();

    private PowerControl dphiControl;
    private PowerControl hvBiasControl;
    private PowerDevice hvBiasDevice;

    /**
     * Indexed like pwrChannels. A null entry means the channel output could not be read or has not
     * been read yet.
     */
    private final Boolean powerOn[] = new Boolean[8];

    public void build() {
        // The first task runs at a fixed 10000 ms period.
        pts.scheduleAgentPeriodicTask(new AgentPeriodicTask("publish-data", () -> periodicBroadcast())
                .withPeriod(Duration.ofMillis(10000)));
    }

    @Override
    public void postInit() {
        subsys.setAgentProperty("atsPowerAgent", getClass().getCanonicalName());
        boolean error = false;
        // With no devices there is nothing to check, so only this error is logged. Otherwise all
        // eight channel names are checked, and each missing one is logged before failing.
        if (pwrDevices.isEmpty()) {
            // No power devices
            LOG.error("No power devices have been defined");
            error = true;
        } else {
            // Check that all power channels are defined
            for (String chan : pwrChannels) {
                if (pwrControls.get(chan) == null) {
                    // Control does not exist
                    LOG.error("Required power channel " + chan + " has not been defined");
                    error = true;
                }
            }
        }
        if (error) {
            // Fatal exit
            throw new RuntimeException("Fatal initialization error");
        }

        dphiControl = pwrControls.get(DPHI_CHAN);
        hvBiasControl = pwrControls.get(HV_BIAS_CHAN);
    }

    @Override
    public void postStart() {
        // Relies on hvBiasControl having been assigned in postInit, so postInit must run first.
        hvBiasDevice = hvBiasControl.getDevice();
        // Removing the HV bias device here keeps powerOn and getPowerState away from it, so HV
        // bias is switched only by its own commands and by powerOff.
        pwrDevices.remove(hvBiasDevice.getName());
        getPowerOnState();
        LOG.info("ATS power subsystem started");
    }

    public void periodicBroadcast() {
        if (pwrDevices.isEmpty()) {
            return;
        }

        ArrayList<PowerChanState> pState = new ArrayList<PowerChanState>();
        for (PowerDevice pDevc : pwrDevices.values()) {
            // A failing device is logged and skipped, so the published list may hold only the
            // devices that answered.
            try {
                pState.addAll(pDevc.getPowerState());
            } catch (Exception e) {
                LOG.error("Error getting power state from device " + pDevc.getName() + ": " + e);
            }
        }

        KeyValueData kvd = new KeyValueData("PowerChanState", pState);
        subsys.publishSubsystemDataOnStatusBus(kvd);
    }

    @Command(type = Command.CommandType.ACTION, description = "Set the update period")
    public void setUpdatePeriod(@Argument(name = "period", description = "The tick period (msecs)") int period) {
        // The int period widens to long and becomes a millisecond Duration.
        setTickPeriod(period);
        publishState();
    }

    @Command(type = Command.CommandType.QUERY, description = "Get the power state")
    public List<PowerChanState> getPowerState() throws PowerException {
        List<PowerChanState> pState = new ArrayList<PowerChanState>();
        for (PowerDevice pDevc : pwrDevices.values()) {
            // Unlike periodicBroadcast, the first PowerException stops the loop and reaches the
            // caller. An empty device map yields an empty list.
            pState.addAll(pDevc.getPowerState());
        }
        return pState;
    }

    @Command(type = Command.CommandType.ACTION, description = "Turn on the power")
    public void powerOn() throws PowerException {
        PowerException excp = null;
        // isPowerOn ignores HV bias, so if channels 0–6 already read on, no device is touched and
        // only the state refresh and publish happen.
        if (isPowerOn()) {
            // Already on
        } else {
            for (PowerDevice pDevc : pwrDevices.values()) {
                try {
                    pDevc.powerOn();
                } catch (PowerException e) {
                    // Only the last failure is kept and rethrown. Earlier ones are overwritten,
                    // but the loop still tries every device.
                    excp = e;
                }
            }

            // One shared 2000 ms deadline covers all waits. If the first wait uses 1500 ms, the
            // next device gets about 500 ms.
            long maxTime = System.currentTimeMillis() + POWER_TIMEOUT;
            for (PowerDevice pDevc : pwrDevices.values()) {
                try {
                    pDevc.waitPowerOn((int) (maxTime - System.currentTimeMillis()));
                } catch (PowerException e) {
                    excp = e;
                }
            }
        }
        // State is refreshed and published even when a device failed, then the saved exception is
        // thrown.
        getPowerOnState();
        publishState();
        if (excp != null) {
            throw excp;
        }
    }

    @Command(type = Command.CommandType.ACTION, description = "Turn off the power")
    public void powerOff() throws PowerException {
        PowerException excp = null;

        try {
            // HV bias is removed from pwrDevices in postStart, so it is switched off explicitly
            // here, before the other devices.
            hvBiasDevice.powerOff();
        } catch (PowerException e) {
            excp = e;
        }

        for (PowerDevice pDevc : pwrDevices.values()) {
            try {
                pDevc.powerOff();
            } catch (PowerException e) {
                excp = e;
            }
        }

        long maxTime = System.currentTimeMillis() + POWER_TIMEOUT;
        for (PowerDevice pDevc : pwrDevices.values()) {
            try {
                pDevc.waitPowerOff((int) (maxTime - System.currentTimeMillis()));
            } catch (PowerException e) {
                excp = e;
            }
        }
        getPowerOnState();
        publishState();
        if (excp != null) {
            throw excp;
        }
    }

    @Command(type = Command.CommandType.ACTION, description = "Turn on the HV bias")
    public void hvBiasOn() throws PowerException {
        // HV bias is allowed only when channels 0–6 all read on. Otherwise the command silently
        // returns without publishing.
        if (!isPowerOn()) {
            return;
        }
        try {
            Boolean hvOn = powerOn[7];
            // A null reading skips this step. Only a definite "off" resets the bias to 0 V before
            // the device is powered.
            if (hvOn != null && !hvOn) {
                setHvBiasValue(0.);
            }
            hvBiasDevice.powerOn();
        } finally {
            getPowerOnState();
            publishState();
        }
    }

    @Command(type = Command.CommandType.ACTION, description = "Turn off the HV bias")
    public void hvBiasOff() throws PowerException {
        try {
            // setHvBiasValue also enables the control output, and the device is then powered off.
            setHvBiasValue(0.);
            hvBiasDevice.powerOff();
        } finally {
            getPowerOnState();
            publishState();
        }
    }

    @Command(type = Command.CommandType.ACTION, description = "Set the DPHI voltage")
    public void setDphi(@Argument(description = "Voltage value") double value) throws PowerException {
        try {
            setDphiValue(value);
        } finally {
            publishState();
        }
    }

    @Command(type = Command.CommandType.ACTION, description = "Set the HV bias voltage")
    public void setHvBias(@Argument(description = "Voltage value") double value) throws PowerException {
        if (!isPowerOn()) {
            return;
        }
        try {
            setHvBiasValue(value);
        } finally {
            publishState();
        }
    }

    @Command(type = Command.CommandType.QUERY, description = "Get the full state")
    public ATSPowerState getFullState() throws PowerException {
        // Reads both voltages from the controls, together with the current task period and the
        // cached flags.
        return new ATSPowerState(getTickPeriod(), powerOn, dphiControl.getVoltage(), hvBiasControl.getVoltage());
    }

    private void setTickPeriod(long period) {
        // Targets the task named "monitor-publish", looked up by name in the periodic task
        // service.
        pts.setPeriodicTaskPeriod("monitor-publish", Duration.ofMillis(period));
    }

    private int getTickPeriod() {
        return (int) pts.getPeriodicTaskPeriod("monitor-publish").toMillis();
    }

    private void publishState() {
        ATSPowerState ps = new ATSPowerState(getTickPeriod(), powerOn, dphiControl.getVoltage(), hvBiasControl.getVoltage());
        KeyValueData kvd = new KeyValueData("ATSPowerState", ps);
        subsys.publishSubsystemDataOnStatusBus(kvd);
    }

    /**
     * Refreshes powerOn from each control's output. Any exception on one channel stores null for
     * that channel and moves on to the next.
     */
    private void getPowerOnState() {
        for (int chan = 0; chan < 8; chan++) {
            try {
                powerOn[chan] = pwrControls.get(pwrChannels[chan]).readOutput();
            } catch (Exception e) {
                powerOn[chan] = null;
            }
        }
    }

    private boolean isPowerOn() {
        boolean isOn = true;
        for (int chan = 0; chan < 8; chan++) {
            // Channel 7 is skipped. A null or false on any of channels 0–6 makes the result false;
            // for example, an unreadable Heater channel gives false.
            if (chan != 7 && (powerOn[chan] == null || !powerOn[chan])) {
                isOn = false;
                break;
            }
        }
        return isOn;
    }

    private void setHvBiasValue(double value) throws PowerException {
        // Bias is always written as a non-positive voltage: both 50 and −50 become −50.
        hvBiasControl.setVoltage(-Math.abs(value));
        // The voltage is set, then written, then the output is enabled, in the same order as
        // setDphiValue.
        hvBiasControl.writeVoltage();
        hvBiasControl.writeOutput(true);
    }

    private void setDphiValue(double value) throws PowerException {
        dphiControl.setVoltage(value);
        dphiControl.writeVoltage();
        dphiControl.writeOutput(true);
    }

}
