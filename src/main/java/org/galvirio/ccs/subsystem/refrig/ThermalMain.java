/*
 * Runs the thermal agent: it collects the trim heater controls found in its tree, keys them by the
 * ID that TrimHeaters gives their names, and passes per-heater commands on to them. Each setter
 * sends its value to the heater control first and then records it in per-ID arrays. getSystemState
 * copies those arrays, the publish period and the last bulk power state received into a
 * ThermalState, and the monitor's state task publishes that snapshot on the status bus. The ID map
 * is built once in init, and the setters and getSystemState share the agent's lock.
 */
package org.galvirio.ccs.subsystem.refrig;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import org.galvirio.ccs.Subsystem;
import org.galvirio.ccs.bus.data.AgentInfo;
import org.galvirio.ccs.bus.data.KeyValueData;
import org.galvirio.ccs.command.annotations.Argument;
import org.galvirio.ccs.command.annotations.Command;
import org.galvirio.ccs.commons.annotations.LookupField;
import org.galvirio.ccs.framework.HasLifecycle;
import org.galvirio.ccs.subsystem.common.MonitorTaskControl;
import org.galvirio.ccs.subsystem.common.states.BulkPowerState;
import org.galvirio.ccs.subsystem.common.states.BulkPowerStateSource;
import org.galvirio.ccs.subsystem.common.states.StateChangeListener;
import org.galvirio.ccs.subsystem.refrig.constants.TrimHeaterOpState;
import org.galvirio.ccs.subsystem.refrig.constants.TrimHeaters;
import org.galvirio.ccs.subsystem.refrig.data.RefrigException;
import org.galvirio.ccs.subsystem.refrig.data.ThermalState;
import org.galvirio.ccs.utilities.taitime.CCSTimeStamp;

/**
 * The thermal agent: its trim heaters ({@link TrimHeaterControl}s, each named as in
 * {@link TrimHeaters}), and the camera's bulk power state when its tree holds a
 * {@link BulkPowerStateSource}. It publishes its state as "ThermalState" at the monitor's
 * publication period.
 */
public class ThermalMain extends Subsystem implements HasLifecycle, StateChangeListener<BulkPowerState> {

    public static final String STATE_KEY = "ThermalState";
    private static final String STATE_TASK = "thermal-state";

    @LookupField(strategy = LookupField.Strategy.TREE)
    private Map<String, TrimHeaterControl> heaterControls = new LinkedHashMap<>();
    @LookupField(strategy = LookupField.Strategy.TREE)
    private BulkPowerStateSource bpfSource;

    /**
     * The TreeMap keeps IDs in ascending order, so snapshots list heaters sorted by ID whatever
     * order the tree lookup found them in.
     */
    private final Map<Integer, TrimHeaterControl> heaters = new TreeMap<>();
    /**
     * These arrays are indexed by heater ID and hold what was last commanded through this agent,
     * not values read back from the controls. power and temp start at 0, and init sets opState
     * only for configured IDs.
     */
    private final TrimHeaterOpState[] opState = new TrimHeaterOpState[TrimHeaters.NUM_TRIM_HEATERS];
    private final double[] power = new double[TrimHeaters.NUM_TRIM_HEATERS];
    private final double[] temp = new double[TrimHeaters.NUM_TRIM_HEATERS];
    private MonitorTaskControl monitorControl;
    /**
     * stateChanged writes this without the lock that getSystemState holds, hence volatile. It
     * stays null until the first change arrives, or always if there is no source.
     */
    private volatile BulkPowerState bulkPowerState;

    public ThermalMain() {
        super("thermal", AgentInfo.AgentType.WORKER);
        setAgentProperty("thermalType", ThermalMain.class.getCanonicalName());
    }

    @Override
    public void build() {
        monitorControl = MonitorTaskControl.createNode(this, "MonitorControl");
        monitorControl.scheduleStateTask(STATE_TASK, this::publishState);
    }

    @Override
    public void init() {
        for (Map.Entry<String, TrimHeaterControl> e : heaterControls.entrySet()) {
            // A name unknown to TrimHeaters gives null, and init then fails with an exception
            // instead of quietly leaving that heater out.
            Integer id = TrimHeaters.getHeaterId(e.getKey());
            if (id == null) {
                throw new IllegalArgumentException("Trim heater " + e.getKey() + " is not one of " + TrimHeaters.NAME_MAP.keySet());
            }
            heaters.put(id, e.getValue());
            // Only the recorded state starts as OFF; no command is sent to the control here.
            opState[id] = TrimHeaterOpState.OFF;
        }
        // With no source, every published state carries a null bulk power state.
        if (bpfSource != null) {
            bpfSource.addListener(this);
        }
    }

    @Override
    public void stateChanged(CCSTimeStamp time, BulkPowerState oldState, BulkPowerState newState) {
        bulkPowerState = newState;
    }

    private void publishState() {
        monitorControl.followPublishPeriod();
        publishSubsystemDataOnStatusBus(new KeyValueData(STATE_KEY, getSystemState()));
    }

    @Command(type = Command.CommandType.QUERY, description = "Get the thermal system state")
    public synchronized ThermalState getSystemState() {
        // The IDs come from the TreeMap in ascending order, so heaters 2 and 0 give {0, 2}.
        ThermalState ts = new ThermalState(monitorControl.getPublishPeriod(), bulkPowerState,
                heaters.keySet().toArray(new Integer[0]));
        for (int htr : heaters.keySet()) {
            ts.setTrimHeater(htr, opState[htr], power[htr], temp[htr]);
        }
        return ts;
    }

    /**
     * The setters call this before indexing the arrays. An ID with no heater therefore raises
     * RefrigException and updates no array.
     */
    private TrimHeaterControl heater(int htr) throws RefrigException {
        TrimHeaterControl control = heaters.get(htr);
        if (control == null) {
            throw new RefrigException("No trim heater " + htr);
        }
        return control;
    }

    @Command(type = Command.CommandType.ACTION, description = "Set the operation state of a trim heater")
    public synchronized void setTrimHeaterState(@Argument(description = "Heater ID") int htr,
            @Argument(description = "Operation state") TrimHeaterOpState state) throws RefrigException {
        // The control is called first, so if it throws, the recorded value is left as the last one
        // the control accepted.
        heater(htr).setOpState(state);
        opState[htr] = state;
    }

    @Command(type = Command.CommandType.ACTION, description = "Set the power of a trim heater")
    public synchronized void setTrimHeaterPower(@Argument(description = "Heater ID") int htr,
            @Argument(description = "Power (W)") double watts) throws RefrigException {
        heater(htr).setPower(watts);
        power[htr] = watts;
    }

    @Command(type = Command.CommandType.ACTION, description = "Set the regulation temperature of a trim heater")
    public synchronized void setTrimHeaterTemp(@Argument(description = "Heater ID") int htr,
            @Argument(description = "Temperature (C)") double celsius) throws RefrigException {
        heater(htr).setTemp(celsius);
        temp[htr] = celsius;
    }
}
