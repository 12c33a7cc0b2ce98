package org.galvirio.ccs.subsystem.refrig.data;

import java.io.Serializable;
import java.util.BitSet;
import java.util.LinkedHashMap;
import java.util.Map;

import org.galvirio.ccs.subsystem.monitor.data.MonitorState;
import org.galvirio.ccs.subsystem.refrig.constants.SwitchState;

/**
 * The state of the refrigeration agent, published as "RefrigState": its update period, the
 * states of its cold and cryo compressors, the periods of its monitor tasks and the state of
 * the lights of each cabinet.
 * <p>
 * The older test stands' state has its own constructors: a state word with the update period and
 * the channels whose limits changed since the configuration was saved, as bit masks (R2, whose
 * state word holds the channels within their limits in its low 16 bits), or as bit sets with the
 * channels within their limits and those on line (R3).
 */
public class RefrigState implements Serializable {

    private static final long serialVersionUID = -4410546432108519371L;

    private final int tickMillis;
    private final CompState[] coldStates;
    private final CompState[] cryoStates;
    private final Map<String, Integer> monitorTasks;
    private final SwitchState[][] lightState;
    private final int systemState;
    private final BitSet goodChans, onlineChans, loLimChange, hiLimChange;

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
        this.systemState = 0;
        this.goodChans = this.onlineChans = this.loLimChange = this.hiLimChange = new BitSet();
    }

    /** R2: the state word, the update period and the masks of the channels whose limits changed. */
    public RefrigState(int state, int tickMillis, int loLimChange, int hiLimChange) {
        this(state, BitSet.valueOf(new long[]{state & 0xFFFF}), BitSet.valueOf(new long[]{0xFFFF}),
                BitSet.valueOf(new long[]{loLimChange & 0xFFFFFFFFL}), BitSet.valueOf(new long[]{hiLimChange & 0xFFFFFFFFL}), tickMillis);
    }

    /** R3: the state word, the channels within limits, on line, whose limits changed, and the update period. */
    public RefrigState(int state, BitSet goodChans, BitSet onlineChans, BitSet loLimChange, BitSet hiLimChange, int tickMillis) {
        this.tickMillis = tickMillis;
        this.coldStates = this.cryoStates = new CompState[0];
        this.monitorTasks = new LinkedHashMap<>();
        this.lightState = new SwitchState[0][];
        this.systemState = state;
        this.goodChans = (BitSet) goodChans.clone();
        this.onlineChans = (BitSet) onlineChans.clone();
        this.loLimChange = (BitSet) loLimChange.clone();
        this.hiLimChange = (BitSet) hiLimChange.clone();
    }

    public int getSystemState() {
        return systemState;
    }

    public int getLowLimitChange() {
        return (int) toLong(loLimChange);
    }

    public int getHighLimitChange() {
        return (int) toLong(hiLimChange);
    }

    private static long toLong(BitSet b) {
        long[] l = b.toLongArray();
        return l.length == 0 ? 0 : l[0];
    }

    /** The channels' state as a monitor's: within limits, on line, limits changed. */
    public MonitorState getMonitorState() {
        return new MonitorState(goodChans, onlineChans, loLimChange, hiLimChange);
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
        if (coldStates.length + cryoStates.length + lightState.length == 0) {
            return "RefrigState{state=0x" + Integer.toHexString(systemState) + ", tick=" + tickMillis + ", " + getMonitorState() + "}";
        }
        return "RefrigState{cold=" + java.util.Arrays.toString(coldStates) + ", cryo=" + java.util.Arrays.toString(cryoStates)
                + ", lights=" + java.util.Arrays.deepToString(lightState) + "}";
    }
}
