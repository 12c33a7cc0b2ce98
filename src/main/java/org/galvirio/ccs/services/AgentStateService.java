package org.galvirio.ccs.services;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Predicate;

import org.galvirio.ccs.Agent;
import org.galvirio.ccs.bus.messages.StatusStateChangeNotification;
import org.galvirio.ccs.bus.states.StateBundle;
import org.galvirio.ccs.utilities.taitime.CCSTimeStamp;

/**
 * The states of the agent: its phase, its configuration state and the states its components
 * register. Each change is published on the status bus once the agent is connected, and wakes
 * those waiting for a state.
 */
public class AgentStateService implements AgentService {

    /** Told of each change of the agent's states. */
    public interface StateChangeListener {

        void stateChanged(StateBundle newState, StateBundle oldState);
    }

    private final Agent agent;
    private StateBundle state = new StateBundle();
    private final Map<Class<?>, String> registered = new LinkedHashMap<>();
    private final List<StateChangeListener> listeners = new CopyOnWriteArrayList<>();

    public AgentStateService(Agent agent) {
        this.agent = agent;
    }

    /**
     * Registers a state of the agent, described as given; the state starts at its first value
     * unless it is set already.
     */
    public synchronized <E extends Enum<E>> void registerState(Class<E> stateClass, String description, Object owner) {
        registered.put(stateClass, description);
        if (state.getState(stateClass) == null) {
            updateAgentState(stateClass.getEnumConstants()[0]);
        }
    }

    public synchronized Map<Class<?>, String> getRegisteredStates() {
        return new LinkedHashMap<>(registered);
    }

    /** Sets the given states; when one changed, the change is published and waiters woken. */
    public void updateAgentState(Enum<?>... states) {
        change(s -> s.setState(states));
    }

    /** Sets states of one component, which are carried with the agent's, under its path. */
    public void updateAgentComponentState(Object component, Enum<?>... states) {
        String path = agent.getComponentLookup().getComponentNodeForObject(component).getPath();
        change(s -> s.setComponentState(path, states));
    }

    private void change(java.util.function.Consumer<StateBundle> change) {
        StateBundle old;
        StateBundle now;
        synchronized (this) {
            old = state.clone();
            change.accept(state);
            if (state.equals(old)) {
                return;
            }
            now = state.clone();
            notifyAll();
        }
        for (StateChangeListener l : listeners) {
            l.stateChanged(now, old);
        }
        if (agent.getMessagingAccess() != null) {
            agent.sendStatusMessage(new StatusStateChangeNotification(now, old, CCSTimeStamp.currentTime()));
            replayToNewAgents(now);
        }
    }

    /** A copy of the agent's states now. */
    public synchronized StateBundle getState() {
        return state.clone();
    }

    public synchronized boolean isInState(Enum<?> s) {
        return state.isInState(s);
    }

    public void addStateChangeListener(StateChangeListener l) {
        listeners.add(l);
    }

    public void removeStateChangeListener(StateChangeListener l) {
        listeners.remove(l);
    }

    /** Waits until the states satisfy the predicate; false if the time ran out first. */
    public synchronized boolean waitFor(Predicate<StateBundle> predicate, long timeout, TimeUnit unit) throws InterruptedException {
        long end = System.nanoTime() + unit.toNanos(timeout);
        while (!predicate.test(state)) {
            long left = end - System.nanoTime();
            if (left <= 0) {
                return false;
            }
            TimeUnit.NANOSECONDS.timedWait(this, left);
        }
        return true;
    }

    /** Waits until the states satisfy the predicate; throws if the time runs out first. */
    public void waitForStatePredicate(Predicate<StateBundle> predicate, long timeout, TimeUnit unit) throws InterruptedException, TimeoutException {
        if (!waitFor(predicate, timeout, unit)) {
            throw new TimeoutException("The states of " + agent.getName() + " did not reach the expected ones within " + timeout + " " + unit);
        }
    }

    private org.galvirio.ccs.messaging.AgentMessagingLayer replayingOn;

    /**
     * Once the agent is operational, each agent that becomes operational after it is sent the
     * agent's states (as a change from and to them), so that it knows them without waiting for
     * a change.
     */
    private void replayToNewAgents(StateBundle now) {
        org.galvirio.ccs.messaging.AgentMessagingLayer m = agent.getMessagingAccess();
        synchronized (this) {
            if (m == null || m == replayingOn || !now.isInState(org.galvirio.ccs.bus.states.PhaseState.OPERATIONAL)) {
                return;
            }
            replayingOn = m;
        }
        m.addStatusMessageListener(msg -> {
            if (msg instanceof StatusStateChangeNotification && agent.getMessagingAccess() == m) {
                StatusStateChangeNotification n = (StatusStateChangeNotification) msg;
                if (n.getNewState().isInState(org.galvirio.ccs.bus.states.PhaseState.OPERATIONAL)
                        && !n.getOldState().isInState(org.galvirio.ccs.bus.states.PhaseState.OPERATIONAL)) {
                    StateBundle st = getState();
                    agent.sendStatusMessage(new StatusStateChangeNotification(st, st, CCSTimeStamp.currentTime()));
                }
            }
        });
    }

    /** The agent's state of the given class, or null. */
    public synchronized <E extends Enum<E>> E getState(Class<E> stateClass) {
        return state.getState(stateClass);
    }
}
