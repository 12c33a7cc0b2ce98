/*
 * Runs the quad-box agent, publishing switch states and switching PDU outlets on command. postInit
 * indexes each SwitchControl descendant by its switch device number. readStates walks the
 * id-to-name table chosen by stateKey, splits each id into device and channel, and asks the
 * matching control for its state. A periodic task calls updateState every 1000 ms, and the
 * commands call it at once after they act. It publishes only when the states or the publish period
 * changed, and lastStates holds the previous reading between calls.
 */
package org.galvirio.ccs.subsystem.power;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.galvirio.ccs.Subsystem;
import org.galvirio.ccs.bus.data.AgentInfo;
import org.galvirio.ccs.bus.data.KeyValueData;
import org.galvirio.ccs.command.annotations.Argument;
import org.galvirio.ccs.command.annotations.Command;
import org.galvirio.ccs.commons.annotations.LookupField;
import org.galvirio.ccs.framework.AgentPeriodicTask;
import org.galvirio.ccs.framework.HasLifecycle;
import org.galvirio.ccs.subsystem.common.MonitorTaskControl;
import org.galvirio.ccs.subsystem.power.constants.ComCamQuadBoxSwitches;
import org.galvirio.ccs.subsystem.power.constants.QuadBoxSwitches;
import org.galvirio.ccs.subsystem.power.constants.SwitchState;
import org.galvirio.ccs.subsystem.power.data.ComCamQuadBoxState;
import org.galvirio.ccs.subsystem.power.data.PathFinderQuadBoxState;
import org.galvirio.ccs.subsystem.power.data.QuadBoxState;
import org.galvirio.ccs.subsystem.utility.SwitchControl;

/**
 * The quad-box agent: it switches the PDUs below it in the description (each a
 * {@link SwitchControl}). A switch id is {@code (device << 8) | channel}, the device being the
 * PDU's switch device number and channel 0xFF its main switch; the switches of devices that are
 * not in the box are OFFLINE. The box is the standard one, with the switches of
 * {@link QuadBoxSwitches}, or, as its state key says (ComCamQuadBoxState or
 * PathFinderQuadBoxState), one with those of {@link ComCamQuadBoxSwitches}. Its state is
 * published under that key when it changes, and the agent property given names the agent's type.
 */
public class QuadBoxMain extends Subsystem implements HasLifecycle {

    private static final int MAIN_CHANNEL = 0xFF;

    @LookupField(strategy = LookupField.Strategy.DESCENDANTS)
    private final List<SwitchControl> switchControls = new ArrayList<>();

    private String stateKey = "QuadBoxState";
    private String agentProperty = "quadBoxAgent";

    private final Map<Integer, SwitchControl> switchDevices = new HashMap<>();
    private MonitorTaskControl monitorControl;
    private Map<Integer, SwitchState> lastStates;

    public QuadBoxMain(String name) {
        super(name, AgentInfo.AgentType.WORKER);
    }

    @Override
    public void build() {
        // The monitor control node supplies the publish period stored in each state and the
        // period-changed flag used in updateState.
        monitorControl = MonitorTaskControl.createNode(this, "MonitorControl");
        getAgentPeriodicTaskService().scheduleAgentPeriodicTask(
                new AgentPeriodicTask("quadbox-state", this::updateState).withPeriod(Duration.ofMillis(1000)));
    }

    @Override
    public void postInit() {
        // Advertises the agent type under agentProperty, with this class's canonical name as the
        // value.
        setAgentProperty(agentProperty, getClass().getCanonicalName());
        for (SwitchControl sc : switchControls) {
            // Keyed by switch device number; two controls with the same number leave only the
            // later one.
            switchDevices.put(sc.getSwitchDevice(), sc);
        }
    }

    private Map<Integer, String> switchNames() {
        // Any stateKey other than "QuadBoxState" uses the ComCam table, which covers the
        // PathFinder box as well.
        return stateKey.equals("QuadBoxState") ? QuadBoxSwitches.switchIdToName : ComCamQuadBoxSwitches.switchIdToName;
    }

    private Map<Integer, SwitchState> readStates() {
        Map<Integer, SwitchState> states = new LinkedHashMap<>();
        for (int swId : switchNames().keySet()) {
            // The high bits give the device: 0x207 is device 2, channel 7.
            SwitchControl sc = switchDevices.get(swId >> 8);
            Boolean on = sc == null ? null : sc.isSwitchOn(channel(swId));
            // A device absent from the box and a control that returns null both read as OFFLINE.
            states.put(swId, on == null ? SwitchState.OFFLINE : on ? SwitchState.ON : SwitchState.OFF);
        }
        return states;
    }

    private static int channel(int swId) {
        int chan = swId & 0xFF;
        // Channel 0xFF becomes -1, which is how the main switch is passed to SwitchControl. For
        // example, 0x2FF reaches device 2 with -1, while 0x10E reaches device 1 with 14.
        return chan == MAIN_CHANNEL ? -1 : chan;
    }

    private QuadBoxState newState(Map<Integer, SwitchState> states) {
        // The current publish period is carried in the state as its tick.
        int tick = monitorControl.getPublishPeriod();
        switch (stateKey) {
            case "ComCamQuadBoxState":
                return new ComCamQuadBoxState(tick, states);
            case "PathFinderQuadBoxState":
                return new PathFinderQuadBoxState(tick, states);
            default:
                return new QuadBoxState(tick, states);
        }
    }

    /** Publishes the state when a switch or the period changed. */
    private void updateState() {
        Map<Integer, SwitchState> states = readStates();
        // The non-short-circuit | always queries the period flag. lastStates starts null, so the
        // first call always publishes.
        boolean changed = monitorControl.hasPeriodChanged() | !states.equals(lastStates);
        lastStates = states;
        if (changed) {
            publishSubsystemDataOnStatusBus(new KeyValueData(stateKey, newState(states)));
        }
    }

    @Command(type = Command.CommandType.QUERY, description = "Get the full state")
    public QuadBoxState getFullState() {
        // Reads the switches afresh but publishes nothing and leaves lastStates alone.
        return newState(readStates());
    }

    @Command(type = Command.CommandType.ACTION, description = "Turn a named switch on or off")
    public void setNamedSwitchOn(@Argument(description = "Switch name") String name,
                                 @Argument(description = "Whether on") boolean on) {
        // The name is looked up in the table for the current stateKey; an unknown name throws
        // IllegalArgumentException.
        int swId = switchNames().entrySet().stream().filter(e -> e.getValue().equals(name)).map(Map.Entry::getKey)
                .findFirst().orElseThrow(() -> new IllegalArgumentException("No switch " + name));
        SwitchControl sc = switchDevices.get(swId >> 8);
        if (sc == null) {
            throw new IllegalArgumentException("The device of switch " + name + " is not in the box");
        }
        if (on) {
            sc.switchOn(channel(swId));
        } else {
            sc.switchOff(channel(swId));
        }
        // Publishes right away when the switch changed, without waiting for the next periodic
        // tick.
        updateState();
    }

    @Command(type = Command.CommandType.ACTION, description = "Turn a named switch on or off")
    public void setSwitchOn(@Argument(description = "Switch name") String name,
                            @Argument(description = "Whether on") boolean on) {
        // Same as setNamedSwitchOn, under a second command name.
        setNamedSwitchOn(name, on);
    }

    @Command(type = Command.CommandType.ACTION, description = "Set the state publication period")
    public void setUpdatePeriod(@Argument(description = "The period (ms)") int period) {
        monitorControl.setPublishPeriod(period);
        // The new period gets published at once instead of on the next tick.
        updateState();
    }
}
