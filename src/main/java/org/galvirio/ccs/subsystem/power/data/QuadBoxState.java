package org.galvirio.ccs.subsystem.power.data;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringJoiner;

import org.galvirio.ccs.subsystem.power.constants.SwitchState;

/**
 * The state of a quad box: the publication period (ms) and the state of each switch, by id.
 */
public class QuadBoxState implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int tickMillis;
    private final Map<Integer, SwitchState> switchStates;

    public QuadBoxState(int tickMillis, Map<Integer, SwitchState> switchStates) {
        this.tickMillis = tickMillis;
        this.switchStates = new LinkedHashMap<>(switchStates);
    }

    public int getTickMillis() {
        return tickMillis;
    }

    /** The state of a switch; null for a switch the box does not know. */
    public SwitchState getSwitchState(int swId) {
        return switchStates.get(swId);
    }

    @Override
    public String toString() {
        StringJoiner sj = new StringJoiner(", ", getClass().getSimpleName() + "{tickMillis=" + tickMillis + ", ", "}");
        switchStates.forEach((id, st) -> sj.add(String.format("0x%x=%s", id, st)));
        return sj.toString();
    }
}
