/*
 * Gathers the state of every compressor found in the tree and of the cabinet lights, and publishes
 * it on the status bus from a task scheduled on a MonitorTaskControl node. Compressors are split
 * into cold and cryo lists by type, each sorted by compressor index. Discrete line n is light n %
 * 3 of cabinet n / 3. The query command and the periodic publish share getSystemState.
 */
package org.galvirio.ccs.subsystem.refrig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.galvirio.ccs.Subsystem;
import org.galvirio.ccs.bus.data.AgentInfo;
import org.galvirio.ccs.bus.data.KeyValueData;
import org.galvirio.ccs.command.annotations.Argument;
import org.galvirio.ccs.command.annotations.Command;
import org.galvirio.ccs.commons.annotations.LookupField;
import org.galvirio.ccs.drivers.commons.DriverException;
import org.galvirio.ccs.framework.HasLifecycle;
import org.galvirio.ccs.subsystem.common.MonitorTaskControl;
import org.galvirio.ccs.subsystem.common.devices.dataforth.Maq20DiscControl;
import org.galvirio.ccs.subsystem.refrig.constants.CompTypes;
import org.galvirio.ccs.subsystem.refrig.constants.SwitchState;
import org.galvirio.ccs.subsystem.refrig.data.CompState;
import org.galvirio.ccs.subsystem.refrig.data.RefrigState;

/**
 * The refrigeration agent: its compressors ({@link CompressorControl}) and the cabinet lights,
 * three lines of a MAQ20 discrete module per cabinet. It publishes its state as "RefrigState"
 * at the monitor's publication period.
 */
public class RefrigMain extends Subsystem implements HasLifecycle {

    public static final String STATE_KEY = "RefrigState";
    public static final int NUM_CABINETS = 2, NUM_CABINET_LIGHTS = 3;
    private static final String STATE_TASK = "refrig-state";
    private static final Logger LOG = Logger.getLogger(RefrigMain.class.getName());

    @LookupField(strategy = LookupField.Strategy.TREE)
    private Map<String, CompressorControl> compressors = new LinkedHashMap<>();
    @LookupField(strategy = LookupField.Strategy.TREE)
    private Maq20DiscControl lights;

    private MonitorTaskControl monitorControl;

    public RefrigMain() {
        super("refrig", AgentInfo.AgentType.WORKER);
        setAgentProperty("compressorType", RefrigMain.class.getCanonicalName());
    }

    @Override
    public void build() {
        monitorControl = MonitorTaskControl.createNode(this, "MonitorControl");
        monitorControl.scheduleStateTask(STATE_TASK, this::publishState);
    }

    private void publishState() {
        monitorControl.followPublishPeriod();
        try {
            // A DriverException only skips this publish and is logged, so the scheduled task keeps
            // running.
            publishSubsystemDataOnStatusBus(new KeyValueData(STATE_KEY, getSystemState()));
        } catch (DriverException e) {
            LOG.severe("Error reading the refrigeration state: " + e);
        }
    }

    @Command(type = Command.CommandType.QUERY, description = "Get the refrigeration system state")
    public RefrigState getSystemState() throws DriverException {
        // Any compressor whose type is not TYPE_COLD goes into the cryo list.
        List<CompState> cold = new ArrayList<>(), cryo = new ArrayList<>();
        for (CompressorControl c : compressors.values()) {
            (c.getType() == CompTypes.TYPE_COLD ? cold : cryo).add(c.getState());
        }
        // Sorting by index makes the array order independent of the order of the compressor map.
        cold.sort(Comparator.comparingInt(CompState::getIndex));
        cryo.sort(Comparator.comparingInt(CompState::getIndex));
        SwitchState[][] lightState = new SwitchState[NUM_CABINETS][NUM_CABINET_LIGHTS];
        for (int cab = 0; cab < NUM_CABINETS; cab++) {
            for (int light = 0; light < NUM_CABINET_LIGHTS; light++) {
                Boolean on = lights == null ? null : lights.isLineOn(NUM_CABINET_LIGHTS * cab + light);
                lightState[cab][light] = on == null ? SwitchState.OFFLINE : on ? SwitchState.ON : SwitchState.OFF;
            }
        }
        // The fourth argument is always an empty map here.
        return new RefrigState(monitorControl.getPublishPeriod(), cold.toArray(new CompState[0]),
                cryo.toArray(new CompState[0]), Collections.emptyMap(), lightState);
    }

    @Command(type = Command.CommandType.ACTION, description = "Switch the lights of a cabinet")
    public void switchLights(@Argument(description = "Cabinet number") int cab,
            @Argument(description = "Whether on") boolean on) throws DriverException {
        for (int light = 0; light < NUM_CABINET_LIGHTS; light++) {
            lights.setLineOn(NUM_CABINET_LIGHTS * cab + light, on);
        }
    }
}
