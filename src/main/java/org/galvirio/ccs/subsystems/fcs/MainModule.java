package org.galvirio.ccs.subsystems.fcs;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;

import org.galvirio.ccs.Subsystem;
import org.galvirio.ccs.bus.data.AgentInfo;
import org.galvirio.ccs.command.annotations.Command;
import org.galvirio.ccs.commons.annotations.LookupField;
import org.galvirio.ccs.framework.AgentPeriodicTask;
import org.galvirio.ccs.framework.HasLifecycle;
import org.galvirio.ccs.subsystems.fcs.common.BridgeToHardware;

/**
 * The top of a filter changer agent: the agent itself, with the bridge to its hardware (given,
 * else the one of its tree). A main module of the mid generation may also be a node below the
 * agent's top, and ticks: its {@link #tick()} runs every {@code tickMillis} ms once the agent
 * runs.
 */
public class MainModule extends Subsystem implements HasLifecycle {

    /** The agent, for the parts that share this code with the components. */
    protected final Subsystem subs = this;

    /** The name given at construction, or set before the agent starts. */
    protected String name;

    /** Checked by the sequences between their steps. */
    protected final AtomicBoolean haltRequired = new AtomicBoolean(false);

    private BridgeToHardware bridge;
    private final int tickMillis;

    @LookupField(strategy = LookupField.Strategy.TOP)
    private Subsystem top;

    @LookupField(strategy = LookupField.Strategy.TREE)
    private BridgeToHardware bridgeInTree;

    public MainModule(String name, BridgeToHardware bridge) {
        this(name, 0, bridge);
    }

    public MainModule(String name, int tickMillis, BridgeToHardware bridge) {
        super(name, AgentInfo.AgentType.WORKER);
        this.name = name;
        this.tickMillis = tickMillis;
        this.bridge = bridge;
    }

    @Override
    public void setName(String name) {
        super.setName(name);
        this.name = name;
    }

    /** The agent whose tree holds this main module: itself when it is the top. */
    public Subsystem getSubsystem() {
        return top != null ? top : this;
    }

    /** Called every {@code tickMillis} ms once the agent runs (none when 0). */
    public void tick() {
    }

    @Override
    public void postStart() {
        if (tickMillis > 0) {
            getSubsystem().getAgentPeriodicTaskService().scheduleAgentPeriodicTask(
                    new AgentPeriodicTask(name + "/tick", this::tick).withPeriod(Duration.ofMillis(tickMillis)).withIsFixedRate(true));
        }
    }

    public MainModule(BridgeToHardware bridge) {
        this("fcs", bridge);
    }

    public BridgeToHardware getBridge() {
        return bridge != null ? bridge : bridgeInTree;
    }

    @Command(type = Command.CommandType.QUERY, level = 0, description = "Return true if all the CANopen devices answer.")
    public boolean allDevicesBooted() {
        return getBridge().allDevicesBooted();
    }

    @Command(type = Command.CommandType.QUERY, level = 0, description = "Return true if the CAN bus is connected and all the devices answer.")
    public boolean isHardwareReady() {
        return getBridge().isReady();
    }

    /** Reads the sensors and updates the state of the parts; the PDOs by default. */
    @Command(type = Command.CommandType.QUERY, level = 0, description = "Read the sensors and update the state of the hardware.")
    public void updateStateWithSensors() {
        getBridge().updatePDOData();
    }
}
