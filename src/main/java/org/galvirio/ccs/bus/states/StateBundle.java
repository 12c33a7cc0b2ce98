package org.galvirio.ccs.bus.states;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The states an agent is in: at most one value of each state enum (its phase, its
 * configuration state, its alert state and any state the subsystem registers), and the states
 * of its components, by path.
 */
public class StateBundle implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;
    private final LinkedHashMap<String, Enum<?>> states = new LinkedHashMap<>();
    private final LinkedHashMap<String, StateBundle> components = new LinkedHashMap<>();

    public StateBundle(Enum<?>... states) {
        setState(states);
    }

    /** Sets each given state, replacing the value of the same enum. */
    public synchronized void setState(Enum<?>... newStates) {
        for (Enum<?> s : newStates) {
            states.put(s.getDeclaringClass().getName(), s);
        }
    }

    /** Sets states of the component at that path, apart from the agent's. */
    public synchronized void setComponentState(String path, Enum<?>... newStates) {
        components.computeIfAbsent(path, p -> new StateBundle()).setState(newStates);
    }

    /** The states of the components, by path. */
    public synchronized Map<String, StateBundle> getComponentStates() {
        Map<String, StateBundle> out = new LinkedHashMap<>();
        components.forEach((path, bundle) -> out.put(path, bundle.clone()));
        return out;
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
        components.forEach((path, bundle) -> copy.components.put(path, bundle.clone()));
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StateBundle && ((StateBundle) o).getStates().equals(getStates())
                && ((StateBundle) o).getComponentStates().equals(getComponentStates());
    }

    @Override
    public synchronized int hashCode() {
        return states.hashCode();
    }

    @Override
    public synchronized String toString() {
        return components.isEmpty() ? states.values().toString() : states.values() + " " + components;
    }
}
