package org.galvirio.ccs.subsystem.common.states;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.ToLongFunction;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.galvirio.ccs.utilities.taitime.CCSTimeStamp;

/**
 * Delays and coalesces {@link StateChangeListener#stateChanged} events before
 * passing them on to the registered listeners.
 * <p>
 * A state change into a state whose delay is zero is committed and delivered
 * without waiting. A state change into a state with a positive delay is held
 * pending; the delay is looked up for the new state. Any further change to a
 * different state abandons the pending one, and a new pending state starts
 * its own timer. When the timer of a pending state expires, the state is
 * committed: remembered as the new settled state and notified to the
 * registered listeners with the timestamp of the original event.
 * A change back to the committed state simply cancels any pending state.
 * <p>
 * No event is fired at creation; listeners hear only state changes.
 * <p>
 * Thread safety: {@link #stateChanged} may be invoked from many threads. All
 * pending-state handling happens under a single gate lock; listeners are
 * always invoked outside the lock, from tasks run by the
 * {@link DelayScheduler}.
 * <p>
 * The delay lookup is a {@link ToLongFunction} of the new state, for instance
 * backed by a map (see {@link #fromMap}).
 */
public class DebounceStateChangeListener<S extends Enum<?>> implements StateChangeListener<S> {

    /**
     * Logs rejected events and listener failures; both are kept away from callers.
     */
    private static final Logger LOG = Logger.getLogger(DebounceStateChangeListener.class.getName());

    private final DelayScheduler scheduler;
    private final ToLongFunction<S> delayMillis;

    private final List<StateChangeListener<S>> listeners = new CopyOnWriteArrayList<>();

    // --- the pending-state fields below are guarded by 'gate' ---
    private final Object gate = new Object();
    /**
     * Volatile so getCommittedState can read it without taking the gate; it is only written under
     * the gate.
     */
    private volatile S committedState; // null until first commit
    private S pendingState;
    private CCSTimeStamp pendingTimestamp;
    private S pendingOldState;
    private ScheduledFuture<?> pendingFuture;
    /**
     * Each timer task captures the generation it was armed with. Any later cancel or re-arm bumps
     * this counter, so a task that cancel(false) could no longer stop finds a mismatch in expire
     * and does nothing.
     */
    private long armGeneration; // bumped on every re-arm / cancel
    private boolean closed;

    private final AtomicLong eventsReceived = new AtomicLong();
    private final AtomicLong delivered = new AtomicLong();
    private final AtomicLong debouncedAway = new AtomicLong();

    /**
     * Produces an instance from a plain per-state delay map.
     *
     * @param scheduler    delay scheduler or executor
     * @param delaysMillis delays [ms] per state; a missing entry means zero
     *                     delay (delivered without waiting)
     */
    public static <S extends Enum<?>> DebounceStateChangeListener<S> fromMap(
            DelayScheduler scheduler, Map<S, Long> delaysMillis) {
        // Looked up on every event. A missing key or a null value both mean zero delay.
        return new DebounceStateChangeListener<>(scheduler, s -> {
            Long d = delaysMillis.get(s);
            return d == null ? 0L : d;
        });
    }

    public DebounceStateChangeListener(DelayScheduler scheduler, ToLongFunction<S> delayMillis) {
        this.scheduler = scheduler;
        this.delayMillis = delayMillis;
    }

    /** Registers a listener to receive committed state changes. */
    public void addListener(StateChangeListener<S> l) {
        listeners.add(l);
    }

    public void removeListener(StateChangeListener<S> l) {
        listeners.remove(l);
    }

    @Override
    public void stateChanged(CCSTimeStamp stateTransitionTimestamp, S oldState, S newState) {

        // Decide everything under the gate; every listener callback
        // happens outside it
        eventsReceived.incrementAndGet();
        final CCSTimeStamp ts;
        final S emitOld;
        final S emitNew;
        synchronized (gate) {
            if (closed) {
                LOG.log(Level.FINE, "Closed; dropping state change to {0}", newState);
                return;
            }
            // Enum constants compare by identity. A repeat keeps the first event's timestamp and
            // old state.
            if (pendingState == newState) {
                // repeat of the pending state - its timer keeps running.
                return;
            }
            // any other change abandons the pending state
            cancelPending();
            if (newState == committedState) {
                return; // nothing to commit, nothing to update
            }
            // Zero and negative delays both take the immediate path below.
            long delay = delayMillis.applyAsLong(newState);
            if (delay > 0) {
                // gen is captured by the task; cancelPending has already bumped the counter once.
                long gen = ++armGeneration;
                pendingState = newState;
                pendingTimestamp = stateTransitionTimestamp;
                pendingOldState = oldState;
                try {
                    // A task that fires before this assignment blocks on the gate held here, so it
                    // sees every pending field set.
                    pendingFuture = scheduler.schedule(
                            () -> expire(newState, gen), delay, TimeUnit.MILLISECONDS);
                } catch (RuntimeException e) {
                    // Undo the arming so a later identical event is not taken as a repeat of a
                    // state whose timer never started.
                    pendingState = null;
                    pendingTimestamp = null;
                    pendingOldState = null;
                    armGeneration++;        // close the orphaned generation
                    throw e;
                }
                return;
            }
            // no positive delay: commit now, then deliver (on the scheduler)
            ts = stateTransitionTimestamp;
            // Listeners get the previously committed state as old, not the event's. Example:
            // committed IDLE, pending A abandoned by A->B with zero delay; listeners see IDLE->B.
            emitOld = commit(newState, oldState);
            emitNew = newState;
        }
        // Captured in finals so the lambda can use them outside the gate.
        scheduler.schedule(() -> dispatch(ts, emitOld, emitNew), 0, TimeUnit.MILLISECONDS);
    }

    /**
     * Cancels any pending state, disarms the timer and closes the listener.
     * Subsequent events are dropped.
     */
    public void close() {
        synchronized (gate) {
            // Set under the gate, so a concurrent stateChanged either sees it or finishes arming
            // before cancelPending disarms it. A dispatch already handed to the scheduler still
            // runs.
            closed = true;
            cancelPending();
        }
    }

    /**
     * Caller holds the gate. Commits the state; returns the old state to
     * deliver (the previously committed one, or the event's if none yet).
     */
    private S commit(S newState, S eventOldState) {
        // Only the first commit falls back to the event's old state.
        S oldToDeliver = (committedState != null) ? committedState : eventOldState;
        committedState = newState;
        return oldToDeliver;
    }

    /** Caller holds the gate. Abandons any pending state, killing the timer. */
    private void cancelPending() {
        if (pendingState != null) {
            // Counts only abandoned pending states; a cancel with nothing pending is not counted.
            debouncedAway.incrementAndGet();
        }
        // cancel without interrupting a task that has already started;
        // a stale run is rejected by the generation check in expire()
        if (pendingFuture != null) {
            pendingFuture.cancel(false);
            pendingFuture = null;
        }
        pendingState = null;
        pendingTimestamp = null;
        pendingOldState = null;
        // Bumped even when nothing is pending; only equality with a task's captured value matters.
        ++armGeneration;
    }

    /**
     * Timer callback: commits the pending state, unless the timer has been
     * re-armed or cancelled since, as told by the generation check.
     */
    private void expire(S state, long gen) {
        final CCSTimeStamp ts;
        final S emitOld;
        synchronized (gate) {
            if (gen != armGeneration) {
                return; // re-armed or cancelled since
            }
            ts = pendingTimestamp;
            S eventOld = pendingOldState;
            // Cleared before commit so isQuiescent reports true once the state is committed.
            pendingFuture = null;
            pendingState = null;
            pendingTimestamp = null;
            pendingOldState = null;
            emitOld = commit(state, eventOld);
        }
        // deliver outside the gate
        dispatch(ts, emitOld, state);
    }

    private void dispatch(CCSTimeStamp timestamp, S oldState, S newState) {
        // Counts dispatches, not per-listener calls, even with no listeners registered.
        delivered.incrementAndGet();
        // a failing listener is logged and does not stop the others
        for (StateChangeListener<S> l : listeners) {
            try {
                l.stateChanged(timestamp, oldState, newState);
            } catch (RuntimeException e) {
                // Only RuntimeException is caught; an Error leaves the scheduler task.
                LOG.log(Level.SEVERE, e,
                        () -> "State change listener " + l + " failed on "
                        + oldState + " -> " + newState);
            }
        }
    }

    // --- diagnostics / test hooks ---
    /**
     * Returns whether no state change is pending.
     */
    public boolean isQuiescent() {
        synchronized (gate) {
            // A zero-delay delivery still waiting on the scheduler is not pending, so it counts as
            // quiescent.
            return pendingState == null;
        }
    }

    public S getCommittedState() {
        return committedState;
    }

    public long getEventsReceived() {
        return eventsReceived.get();
    }

    public long getDelivered() {
        return delivered.get();
    }

    public long getDebouncedAway() {
        return debouncedAway.get();
    }
}
