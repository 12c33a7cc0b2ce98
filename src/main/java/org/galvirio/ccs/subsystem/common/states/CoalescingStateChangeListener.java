package org.galvirio.ccs.subsystem.common.states;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.galvirio.ccs.utilities.taitime.CCSTimeStamp;

/**
 * Coalescing hub: a {@link StateChangeListener} that bounds the state-change rate delivered downstream.
 * <p>
 * Deliveries are submitted to an injected {@link Executor} and serialized (in-flight flag). While a delivery is in flight, further
 * {@link #stateChanged} calls overwrite a single "pending" slot (latest wins) instead of being dispatched. When the in-flight
 * delivery completes, the drain loop delivers the pending value, if any, to all registered listeners, so a rapid A->B->C burst
 * collapses to at most two downstream deliveries:
 * <pre>
 * event A arrives -> idle        -> dispatch A (inFlight = true)
 * event B arrives -> in flight   -> pending = B
 * event C arrives -> in flight   -> pending = C   (B replaced)
 * A delivered                    -> pending = C -> deliver C
 * C delivered                    -> no pending  -> idle
 * </pre>
 *
 * @param <S> the state type
 */
public class CoalescingStateChangeListener<S extends Enum<?>> implements StateChangeListener<S> {

    private static final Logger LOG = Logger.getLogger(CoalescingStateChangeListener.class.getName());

    private final Executor deliveryExecutor;
    /**
     * Copy-on-write, so listeners can be added or removed during a delivery without disturbing the
     * iteration in progress.
     */
    private final List<StateChangeListener<S>> listeners = new CopyOnWriteArrayList<>();

    // ---- state under `gate` ----
    private final Object gate = new Object();
    // written only from deliveries on the delivery executor, read by other threads
    private volatile S lastDeliveredState;
    private boolean inFlight;
    private boolean pendingValid;
    private S pendingNewState;
    private S pendingOldState;
    private CCSTimeStamp pendingTimestamp;
    private boolean closed;

    // ---- counters ----
    private final AtomicLong eventsReceived = new AtomicLong();
    private final AtomicLong delivered = new AtomicLong();
    private final AtomicLong pendingReplaced = new AtomicLong();

    /**
     * @param deliveryExecutor executor on which deliveries are run
     */
    public CoalescingStateChangeListener(Executor deliveryExecutor) {
        this.deliveryExecutor = deliveryExecutor;
    }

    /**
     * Register a downstream listener.
     *
     * @param l the listener to add
     */
    public void addListener(StateChangeListener<S> l) {
        listeners.add(l);
    }

    /**
     * Remove a previously registered downstream listener.
     *
     * @param l the listener to remove
     */
    public void removeListener(StateChangeListener<S> l) {
        listeners.remove(l);
    }

    /**
     * Receive an upstream (debounced) state change. Either dispatches it now (idle) or holds it as the single pending entry
     * (latest wins) and returns; the in-flight dispatch will deliver the pending value on completion.
     */
    @Override
    public void stateChanged(CCSTimeStamp stateTransitionTimestamp, S oldState, S newState) {
        // Counted before the closed check, so dropped changes are included.
        eventsReceived.incrementAndGet();
        synchronized (gate) {
            if (closed) {
                LOG.log(Level.FINE, "Closed; dropping state change to {0}", newState);
                return;
            }
            if (inFlight) {
                if (pendingValid) {
                    pendingReplaced.incrementAndGet();
                    LOG.log(Level.FINE, "Delivery in flight; pending {0} replaced by {1}",
                            new Object[]{pendingNewState, newState});
                }
                else {
                    LOG.log(Level.FINE, "Delivery in flight; holding {0} as pending", newState);
                }
                pendingNewState = newState;
                pendingOldState = oldState;
                pendingTimestamp = stateTransitionTimestamp;
                pendingValid = true;
                return;
            }
            // idle: claim the in-flight slot for the new send before dispatching
            inFlight = true;
        }
        // Submitted outside gate; the claimed inFlight flag alone keeps other callers from
        // dispatching at the same time.
        try {
            dispatch(stateTransitionTimestamp, oldState, newState);
        }
        catch (RuntimeException e) {
            // dispatch failed after the slot was claimed: release it so later changes are not held as pending forever
            synchronized (gate) {
                inFlight = false;
            }
            throw e;
        }
    }

    /**
     * Stop accepting new state changes; further {@link #stateChanged} calls are dropped.
     */
    public void close() {
        synchronized (gate) {
            // Only stops intake; a value already pending is still delivered by the running drain
            // loop.
            closed = true;
        }
    }

    private void dispatch(CCSTimeStamp timestamp, S oldState, S newState) {
        deliveryExecutor.execute(() -> runDeliverThenDrain(timestamp, oldState, newState));
    }

    private void runDeliverThenDrain(CCSTimeStamp timestamp, S oldState, S newState) {
        CCSTimeStamp ts = timestamp;
        S old = oldState;
        S next = newState;
        // Listeners run outside gate, so a slow listener never blocks stateChanged callers; each
        // pass takes whatever became pending meanwhile.
        while (true) {
            deliverOnce(ts, old, next);
            synchronized (gate) {
                if (pendingValid) {
                    ts = pendingTimestamp;
                    old = pendingOldState;
                    next = pendingNewState;
                    pendingValid = false;
                    LOG.log(Level.FINE, "Promoting pending state {0}", next);
                    continue;
                }
                // Cleared in the same gate hold that found nothing pending, so a concurrent
                // stateChanged either leaves a pending value this loop delivers or sees idle and
                // dispatches itself.
                inFlight = false;
                return;
            }
        }
    }

    private void deliverOnce(CCSTimeStamp timestamp, S eventOldState, S newState) {
        // The effective old state is the last delivered state, so the old-state chain stays consistent across coalesced
        // events; before the first delivery the event's own old state is used.
        S oldToDeliver = lastDeliveredState != null ? lastDeliveredState : eventOldState;
        for (StateChangeListener<S> l : listeners) {
            // A failing listener is logged and skipped. If the exception escaped, the drain loop
            // would end with inFlight still true and every later change would sit in pending.
            try {
                l.stateChanged(timestamp, oldToDeliver, newState);
            }
            catch (RuntimeException e) {
                LOG.log(Level.SEVERE, e, () -> "State change listener " + l + " failed on " + oldToDeliver + " -> " + newState);
            }
        }
        // Recorded after all listeners ran and used as the next old state. Example: after A is
        // delivered and pending B is replaced by C, listeners get A -> C even if C's event said B
        // -> C.
        lastDeliveredState = newState;
        delivered.incrementAndGet();
    }

    /**
     * @return true if nothing is in flight and no pending value is held
     */
    public boolean isQuiescent() {
        synchronized (gate) {
            return !inFlight && !pendingValid;
        }
    }

    /**
     * @return the last delivered state, or null if nothing has been delivered
     */
    public S getLastDeliveredState() {
        return lastDeliveredState;
    }

    /**
     * @return the number of state changes received upstream (before coalescing)
     */
    public long getEventsReceived() {
        return eventsReceived.get();
    }

    /**
     * @return the number of coalesced downstream deliveries
     */
    public long getDelivered() {
        return delivered.get();
    }

    /**
     * @return the number of pending states overwritten (coalesced away) while a delivery was in flight
     */
    public long getPendingReplaced() {
        return pendingReplaced.get();
    }
}
