package org.galvirio.ccs.bus.states;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The states an agent is in: at most one value of each state enum (its phase, its
 * configuration state, its alert state and any state the subsystem registers).
 */
public class StateBundle implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;
    private final LinkedHashMap<String, Enum<?>> states = new LinkedHashMap<>();

    public StateBundle(Enum<?>... states) {
        setState(states);
    }

    /** Sets each given state, replacing the value of the same enum. */
    public synchronized void setState(Enum<?>... newStates) {
        for (Enum<?> s : newStates) {
            states.put(s.getDeclaringClass().getName(), s);
        }
    }

    /** The value of the given state enum, or null when the bundle has none. */
    @SuppressWarnings("unchecked")
    public synchronized <E extends Enum<E>> E getState(Class<E> stateClass) {
        return (E) states.get(stateClass.getName());
    }

    public synchronized boolean isInState(Enum<?> state) {
        return state.equals(states.get(state.getDeclaringClass().getName()));
    }

    public synchronized boolean hasState(Class<? extends Enum<?>> stateClass) {
        return states.containsKey(stateClass.getName());
    }

    public synchronized List<Enum<?>> getStates() {
        return new ArrayList<>(states.values());
    }

    /** The states of this bundle that differ from, or are absent in, the other bundle. */
    public synchronized Map<String, Enum<?>> diff(StateBundle other) {
        Map<String, Enum<?>> out = new LinkedHashMap<>();
        for (Map.Entry<String, Enum<?>> e : states.entrySet()) {
            if (other == null || !e.getValue().equals(other.states.get(e.getKey()))) {
                out.put(e.getKey(), e.getValue());
            }
        }
        return out;
    }

    @Override
    public synchronized StateBundle clone() {
        StateBundle copy = new StateBundle();
        copy.states.putAll(states);
        return copy;
    }

    @Override
    public synchronized boolean equals(Object o) {
        return o instanceof StateBundle && ((StateBundle) o).getStates().equals(getStates());
    }

    @Override
    public synchronized int hashCode() {
        return states.hashCode();
    }

    @Override
    public synchronized String toString() {
        return states.values().toString();
    }
}
