package org.galvirio.ccs.subsystems.fcs;

import org.galvirio.ccs.Subsystem;
import org.galvirio.ccs.bus.data.AgentInfo;
import org.galvirio.ccs.command.annotations.Command;
import org.galvirio.ccs.commons.annotations.LookupField;
import org.galvirio.ccs.framework.HasLifecycle;
import org.galvirio.ccs.subsystems.fcs.common.BridgeToHardware;

/**
 * The top of a filter changer agent: the agent itself, with the bridge to its hardware (given,
 * else the one of its tree).
 */
public class MainModule extends Subsystem implements HasLifecycle {

    /** The agent, for the parts that share this code with the components. */
    protected final Subsystem subs = this;

    private BridgeToHardware bridge;

    @LookupField(strategy = LookupField.Strategy.TREE)
    private BridgeToHardware bridgeInTree;

    public MainModule(String name, BridgeToHardware bridge) {
        super(name, AgentInfo.AgentType.WORKER);
        this.bridge = bridge;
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
