package org.galvirio.ccs.subsystem.refrig.data;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import org.galvirio.ccs.subsystem.refrig.constants.SwitchState;

/**
 * The state of the refrigeration agent, published as "RefrigState": its update period, the
 * states of its cold and cryo compressors, the periods of its monitor tasks and the state of
 * the lights of each cabinet.
 */
public class RefrigState implements Serializable {

    private static final long serialVersionUID = -4410546432108519371L;

    private final int tickMillis;
    private final CompState[] coldStates;
    private final CompState[] cryoStates;
    private final Map<String, Integer> monitorTasks;
    private final SwitchState[][] lightState;

    /**
     * @param lightState the state of each light, indexed by cabinet then light
     */
    public RefrigState(int tickMillis, CompState[] coldStates, CompState[] cryoStates, Map<String, Integer> monitorTasks,
            SwitchState[][] lightState) {
        this.tickMillis = tickMillis;
        this.coldStates = coldStates;
        this.cryoStates = cryoStates;
        this.monitorTasks = new LinkedHashMap<>(monitorTasks);
        this.lightState = lightState;
    }

    public int getTickMillis() {
        return tickMillis;
    }

    public int getNumColdComps() {
        return coldStates.length;
    }

    public int getNumCryoComps() {
        return cryoStates.length;
    }

    public CompState[] getColdStates() {
        return coldStates;
    }

    public CompState[] getCryoStates() {
        return cryoStates;
    }

    public Map<String, Integer> getMonitorTasks() {
        return monitorTasks;
    }

    public int getNumMonTasks() {
        return monitorTasks.size();
    }

    public SwitchState getLightState(int cab, int light) {
        return lightState[cab][light];
    }

    @Override
    public String toString() {
        return "RefrigState{cold=" + java.util.Arrays.toString(coldStates) + ", cryo=" + java.util.Arrays.toString(cryoStates)
                + ", lights=" + java.util.Arrays.deepToString(lightState) + "}";
    }
}
