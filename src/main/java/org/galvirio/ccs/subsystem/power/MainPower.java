/*
 * Reads channel state from every child power device and publishes it on the status bus from a
 * periodic task, and exposes commands to query and set configuration, switch power and change the
 * publish period. build registers the "publish-data" task with a starting period of
 * broadcastMillis. postInit records this class as the agent property and logs an error if no
 * devices were found. postStart publishes the full state once. Every command walks the pwrDevices
 * map in its iteration order, so config arrays and state lists come out in that same order.
 */
package org.galvirio.ccs.subsystem.power;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.galvirio.ccs.Subsystem;
import org.galvirio.ccs.bus.data.KeyValueData;
import org.galvirio.ccs.command.annotations.Command;
import org.galvirio.ccs.commons.annotations.LookupField;
import org.galvirio.ccs.framework.AgentPeriodicTask;
import org.galvirio.ccs.framework.HasLifecycle;
import org.galvirio.ccs.services.AgentPeriodicTaskService;
import org.galvirio.ccs.subsystem.power.config.Power;
import org.galvirio.ccs.subsystem.power.data.PowerChanState;
import org.galvirio.ccs.subsystem.power.data.PowerState;
import org.galvirio.ccs.utilities.logging.Logger;

public class MainPower implements HasLifecycle {

    private static final Logger LOG = Logger.getLogger(MainPower.class.getName());

    /**
     * Child PowerDevice nodes keyed by name; setPowerConfig matches each incoming Power entry's
     * name against these keys.
     */
    @LookupField(strategy = LookupField.Strategy.CHILDREN)
    private Map<String, PowerDevice> pwrDevices = new LinkedHashMap<>();
    @LookupField(strategy = LookupField.Strategy.TOP)
    private Subsystem subsys;
    @LookupField(strategy = LookupField.Strategy.TREE)
    private AgentPeriodicTaskService periodicTaskService;

    public static final String BROADCAST_TASK = "publish-data";
    /**
     * Starting period only, read once in build; setUpdatePeriod changes the task service's copy,
     * not this field, so getTickPeriod is the current value.
     */
    private long broadcastMillis = 10000;

    @Override
    public void build() {
        // The task is registered under BROADCAST_TASK so that setTickPeriod and getTickPeriod can
        // find it again by that name.
        AgentPeriodicTask periodicTask = new AgentPeriodicTask(BROADCAST_TASK, () -> periodicBroadcast())
                .withPeriod(Duration.ofMillis(broadcastMillis));
        periodicTaskService.scheduleAgentPeriodicTask(periodicTask);
    }

    @Override
    public void postInit() {
        subsys.setAgentProperty("powerAgent", this.getClass().getCanonicalName());
        // Only logs: the agent still starts, and periodicBroadcast then returns without publishing
        // anything.
        if (pwrDevices.isEmpty()) {
            LOG.error("No power devices specified");
        }
    }

    @Override
    public void postStart() {
        LOG.info("Power subsystem started");
        this.publishState();
    }

    /**
     * With no devices nothing is published, not even an empty list; a device that throws is logged
     * and skipped, so the others still publish and the list just lacks that device's channels.
     */
    public void periodicBroadcast() {
        if (pwrDevices.isEmpty()) {
            return;
        }
        ArrayList<PowerChanState> pState = new ArrayList<>();
        for (PowerDevice pDevc : pwrDevices.values()) {
            try {
                pState.addAll(pDevc.getPowerState());
            } catch (Exception exc) {
                LOG.error("Error reading power state of device " + pDevc + ": " + exc);
            }
        }
        // Key "PowerChanState" keeps this per-channel list apart from the "PowerState" item sent
        // by publishState.
        KeyValueData kvd = new KeyValueData("PowerChanState", pState);
        subsys.publishSubsystemDataOnStatusBus(kvd);
    }

    private void setTickPeriod(long period) {
        periodicTaskService.setPeriodicTaskPeriod(BROADCAST_TASK, Duration.ofMillis(period));
    }

    private long getTickPeriod() {
        return periodicTaskService.getPeriodicTaskPeriod(BROADCAST_TASK).toMillis();
    }

    /**
     * Period is in milliseconds, e.g. 5000 becomes a 5 s task period; publishState then sends the
     * new period so listeners see the change.
     */
    @Command(type = Command.CommandType.ACTION, description = "Set the update period")
    public void setUpdatePeriod(int period) {
        this.setTickPeriod(period);
        this.publishState();
    }

    @Command(type = Command.CommandType.ACTION, description = "Save the current configuration")
    public void saveNamedConfig(String name) throws IOException {
        // Builds the category string "Power:" plus the given name, e.g. "cold" gives "Power:cold".
        subsys.getConfigurationService().saveChangesForCategoriesAs(new String[] {"Power:" + name});
    }

    @Command(type = Command.CommandType.QUERY, description = "Get the configuration data")
    public Power[] getPowerConfig() {
        // One slot per device, filled in map order.
        Power power[] = new Power[pwrDevices.size()];
        int j = 0;
        for (PowerDevice pDevc : pwrDevices.values()) {
            power[j++] = pDevc.getPowerConfig();
        }
        return power;
    }

    @Command(type = Command.CommandType.ACTION, description = "Set the configuration data")
    public void setPowerConfig(Power[] power) throws Exception{
        // Validates every name before any device is touched, so one unknown name rejects the whole
        // array with no changes; the second loop can still stop partway if a device throws.
        for (Power pConf : power) {
            if (!pwrDevices.containsKey(pConf.getName())) {
                throw new IllegalArgumentException("Unknown power device: " + pConf.getName());
            }
        }
        for (Power pConf : power) {
            PowerDevice pDevc = pwrDevices.get(pConf.getName());
            pDevc.setPowerConfig(pConf);
        }
    }

    @Command(type = Command.CommandType.QUERY, description = "Get the power state")
    public List<PowerChanState> getPowerState() throws Exception {
        List<PowerChanState> pState = new ArrayList<>();
        for (PowerDevice pDevc : pwrDevices.values()) {
            pState.addAll(pDevc.getPowerState());
        }
        return pState;
    }

    @Command(type = Command.CommandType.ACTION, description = "Turn on the power")
    public void powerOn() throws Exception {
        // Devices are switched in map order; an exception ends the loop and leaves later devices
        // unchanged.
        for (PowerDevice pDevc : pwrDevices.values()) {
            pDevc.powerOn();
        }
    }

    @Command(type = Command.CommandType.ACTION, description = "Turn off the power")
    public void powerOff() throws Exception {
        for (PowerDevice pDevc : pwrDevices.values()) {
            pDevc.powerOff();
        }
    }

    @Command(type = Command.CommandType.QUERY, description = "Get the full state")
    public PowerState getFullState() throws Exception {
        // The millisecond period is narrowed to int, so a period above Integer.MAX_VALUE ms would
        // wrap.
        return new PowerState((int) getTickPeriod());
    }

    /**
     * Called from postStart and setUpdatePeriod so the published state always carries the current
     * period.
     */
    void publishState() {
        KeyValueData kvd = new KeyValueData("PowerState", new PowerState((int) getTickPeriod()));
        subsys.publishSubsystemDataOnStatusBus(kvd);
    }

}
