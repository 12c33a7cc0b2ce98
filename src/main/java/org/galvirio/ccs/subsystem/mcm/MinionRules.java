package org.galvirio.ccs.subsystem.mcm;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.galvirio.ccs.bus.states.StateBundle;

/**
 * The rules that turn the state changes of the minions into events: a minion entering a state,
 * leaving a state, or entering any state of a class that no entering rule names.
 */
public class MinionRules<M extends Enum<M>, E extends Enum<E>> {

    private static final class Rule<M, E> {

        final M minion;
        final Enum<?> state;
        final Class<?> stateClass;
        final boolean out;
        final E event;

        Rule(M minion, Enum<?> state, Class<?> stateClass, boolean out, E event) {
            this.minion = minion;
            this.state = state;
            this.stateClass = stateClass;
            this.out = out;
            this.event = event;
        }
    }

    private final List<Rule<M, E>> rules = new ArrayList<>();

    /** The event when the minion enters the state. */
    public synchronized void addSingleStateChangeToEventRule(M minion, Enum<?> state, E event) {
        rules.add(new Rule<>(minion, state, state.getDeclaringClass(), false, event));
    }

    /** The event when the minion leaves the state. */
    public synchronized void addSingleStateChangeOutToEventRule(M minion, Enum<?> state, E event) {
        rules.add(new Rule<>(minion, state, state.getDeclaringClass(), true, event));
    }

    /** The event when the minion enters a state of the class that no entering rule names. */
    public synchronized void addDefaultStateChangeToEventRule(M minion, Class<? extends Enum<?>> stateClass, E event) {
        rules.add(new Rule<>(minion, null, stateClass, false, event));
    }

    /** The events of a change of the states of an agent, for the minions it is, in the order of the rules. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public synchronized List<E> events(Predicate<M> isMinion, StateBundle before, StateBundle after) {
        List<E> out = new ArrayList<>();
        for (Rule<M, E> r : rules) {
            if (!isMinion.test(r.minion)) {
                continue;
            }
            Enum<?> now = after.getState((Class) r.stateClass);
            if (now == before.getState((Class) r.stateClass)) {
                continue;
            }
            if (r.out ? before.isInState(r.state) : r.state != null ? now == r.state : now != null && !named(r.minion, now)) {
                out.add(r.event);
            }
        }
        return out;
    }

    private boolean named(M minion, Enum<?> state) {
        return rules.stream().anyMatch(r -> r.minion == minion && !r.out && r.state == state);
    }
}
