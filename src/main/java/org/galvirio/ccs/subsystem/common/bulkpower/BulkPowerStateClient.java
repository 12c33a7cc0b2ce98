package org.galvirio.ccs.subsystem.common.bulkpower;

import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.galvirio.ccs.Agent;
import org.galvirio.ccs.bus.data.AgentInfo;
import org.galvirio.ccs.bus.messages.StatusMessage;
import org.galvirio.ccs.bus.messages.StatusStateChangeNotification;
import org.galvirio.ccs.bus.states.PhaseState;
import org.galvirio.ccs.bus.states.StateBundle;
import org.galvirio.ccs.commons.annotations.LookupField;
import org.galvirio.ccs.description.ComponentLookup;
import org.galvirio.ccs.description.ComponentNode;
import org.galvirio.ccs.framework.HasLifecycle;
import org.galvirio.ccs.messaging.AgentMessagingLayer;
import org.galvirio.ccs.messaging.AgentPresenceListener;
import org.galvirio.ccs.messaging.BusMessageFilterFactory;
import org.galvirio.ccs.messaging.StatusMessageListener;
import org.galvirio.ccs.services.MessagingService;
import org.galvirio.ccs.subsystem.common.states.BulkPowerState;

/**
 * The bulk-power state client: tracks the {@code BulkPowerState} carried by
 * {@link StatusStateChangeNotification}s from agents that have the bulk-power
 * state publisher property, and notifies its listeners when the resulting
 * {@link BulkPowerStateEvent} changes.
 *
 * <p>Every notification goes through one reconciler.  Arrivals, a publisher
 * that disconnects, the start-up commit, config changes and a dwell expiry all
 * funnel through it.  A state whose node carries a delay is only committed after
 * it has been held for that delay; a flicker straight back onto the committed
 * state cancels the dwell and nothing is emitted.
 *
 * <p>Listeners are notified synchronously, under the client's lock, from the
 * thread that commits the state: the status-message thread for immediate
 * commits, the agent scheduler for dwell expiries, and the configuration thread
 * for config changes.
 */
public class BulkPowerStateClient implements HasLifecycle, AgentPresenceListener {

    /**
     * Logs listener failures raised during notification in fireIfChanged().
     */
    private static final Logger LOG = Logger.getLogger(BulkPowerStateClient.class.getName());

    /**
     * Injected from the top of the lookup tree; build(), init(), the scheduler in receive() and
     * getMessagingAccess() all need it set.
     */
    @LookupField(strategy = LookupField.Strategy.TOP)
    private Agent agent;

    // One config node per state, all of them published into the lookup tree by
    // build().  The dwell lives on the node side; the client reads it in
    // delayFor().
    private final Map<BulkPowerState, BulkPowerStateNode> nodes = new EnumMap<>(BulkPowerState.class);

    private final CopyOnWriteArrayList<BulkPowerStateListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Volatile because addListener() and onNodeConfigChanged() read it without taking the lock.
     */
    private volatile boolean running = false;
    private final Object lock = new Object();

    // --- reconciler state; all touched only under `lock` ---

    private BulkPowerState committedState;
    /**
     * Null until the first commit, so the first notification hands listeners null as the previous
     * event.
     */
    private BulkPowerStateEvent currentEvent;

    private BulkPowerState pendingState;     // non-null while a dwell is held
    /**
     * Kept only so cancelPending() can cancel it; cancel(false) does not stop an expire() already
     * running, which the generation check covers.
     */
    private ScheduledFuture<?> pendingFuture;
    // Bumped whenever the pending slot is cleared (cancel or re-arm), so a timer
    // that escaped cancellation recognises itself and stands down.
    private long armGeneration;

    /**
     * Held in a field so shutdown() removes the same instance that init() added; a fresh method
     * reference would be a different object.
     */
    private final StatusMessageListener statusListener = this::onStatusMessage;

    // --- configuration ---

    /**
     * Whether this client owns flow-rate control.  When false, the flow-rate
     * parameters of the state nodes and of the set-point listener are disabled
     * and the flow-rate commands are not registered.
     */
    private boolean controlsFlowRate = true;

    /**
     * Sets whether this client owns flow-rate control.  Defaults to true.
     */
    public void setControlsFlowRate(boolean controlsFlowRate) {
        this.controlsFlowRate = controlsFlowRate;
    }

    public boolean controlsFlowRate() {
        return controlsFlowRate;
    }

    /**
     * Builds one config node per state and publishes it into the lookup tree
     * beneath this client.  {@code BPFUNKNOWN} and {@code BPF_CAMERA_OFF} get a
     * node that carries a dwell delay.
     */
    public void build() {
        ComponentLookup lookup = agent.getComponentLookup();
        ComponentNode clientNode = lookup.getComponentNodeForObject(this);
        for (BulkPowerState state : BulkPowerState.values()) {
            // Only these two states dwell; every other state commits as soon as it arrives.
            boolean delayed = state == BulkPowerState.BPFUNKNOWN || state == BulkPowerState.BPF_CAMERA_OFF;
            BulkPowerStateNode node = delayed
                    ? new BulkPowerStateWithDelayNode(state, this)
                    : new BulkPowerStateNode(state, this);
            nodes.put(state, node);
            // Each node is published under the state's enum name, beneath this client's node.
            lookup.addComponentNodeToLookup(clientNode, new ComponentNode(state.name(), node));
        }
    }

    public void init() {
        // Hear publisher disconnects, which commit BPFUNKNOWN through receive().
        getMessagingAccess().getAgentPresenceManager().addAgentPresenceListener(this);
        // Only state-change notifications from bulk-power state publishers.
        getMessagingAccess().addStatusMessageListener(
                statusListener,
                BusMessageFilterFactory.messageClass(StatusStateChangeNotification.class)
                        .and(m -> m.getOriginAgentInfo()
                                .hasAgentProperty("org.galvirio.ccs.subsystem.common.bulkPowerStatePublisher")));
    }

    public void start() {
        // Closes listener registration: addListener() refuses once running is true.
        running = true;

        // Start from BPFUNKNOWN unless a state has already been committed.
        synchronized (lock) {
            // A dwell armed before start() leaves committedState null, so this still runs, and
            // unless that dwell is for BPFUNKNOWN it is cancelled. Since BPFUNKNOWN has a delay
            // node, this commit is itself held for that dwell.
            if (committedState == null) {
                receive(BulkPowerState.BPFUNKNOWN);
            }
        }
    }

    public void shutdown() {
        getMessagingAccess().removeStatusMessageListener(statusListener);
        getMessagingAccess().getAgentPresenceManager().removeAgentPresenceListener(this);
        synchronized (lock) {
            // Under the lock because cancelPending() requires it; a timer that already fired finds
            // the generation bumped and commits nothing.
            cancelPending();
        }
    }

    /**
     * Registers a listener to be notified of state changes. Listeners are held
     * in a copy-on-write list, so registration is thread-safe against a
     * delivery already in flight ({@link #fireIfChanged} iterates a snapshot).
     * Registration must happen before {@link #start()}, so that every listener
     * sees the event committed there.
     *
     * @throws IllegalStateException if called after {@link #start()}
     */
    public void addListener(BulkPowerStateListener listener) {
        if (running) {
            throw new IllegalStateException(
                    "addListener must be called in init(); the registration window is closed");
        }
        // A listener added twice is held once and notified once per event.
        listeners.addIfAbsent(listener);
    }

    /**
     * Called by a config node when one of its config values changes. When that
     * node's state is the committed one, the event is rebuilt and fired if it
     * changed; for any other state the new values are picked up when that state
     * is next entered.
     */
    void onNodeConfigChanged(BulkPowerState state) {
        // Config changes before start() fire nothing.
        if (!running) {
            return;
        }
        synchronized (lock) {
            // A state that is only pending is not rebuilt here; its new values are read when its
            // dwell expires, because fireIfChanged() builds the event from the node.
            if (state == committedState) {
                fireIfChanged(state);
            }
        }
    }

    /**
     * Decodes a status notification and folds its state into the reconciler.
     */
    private void onStatusMessage(StatusMessage msg) {
        StateBundle sb = msg.getState();
        // A notification without a state bundle leaves the reconciler untouched, and so does a
        // publisher going off line: its departure commits BPFUNKNOWN, not its last state.
        if (sb == null || sb.isInState(PhaseState.OFF_LINE)) {
            return;
        }
        // Notifications that carry no BulkPowerState are ignored.
        BulkPowerState newState = sb.getState(BulkPowerState.class);
        if (newState == null) {
            return;
        }
        synchronized (lock) {
            receive(newState);
        }
    }

    /**
     * The one reconciler for every notification source.  An arrival that matches
     * the already-pending state changes nothing — neither cancelling the dwell
     * nor restarting it — so a steady stream of status packets cannot starve the
     * dwell.  Otherwise any dwell is cancelled, and the newly-arrived state is
     * committed immediately or held for its dwell according to {@link #delayFor}.
     */
    private void receive(BulkPowerState state) {
        if (pendingState == state) {
            return;
        }
        cancelPending();
        // For example, with A committed and B pending, an arriving A cancels B's dwell and fires
        // nothing.
        if (state == committedState) {
            return; // a flicker that collapsed back onto the committed state
        }
        // Milliseconds. A missing node also gives 0, so before build() every state commits
        // immediately.
        long delay = delayFor(state);
        if (delay <= 0) {
            fireIfChanged(state); // no dwell (or a non-positive one): commit now
            return;
        }
        // cancelPending() has just bumped the generation, so this is a fresh value. For example, 5
        // after the cancel becomes 6 here, and only a timer holding 6 may commit.
        long gen = ++armGeneration;
        pendingState = state;
        // expire() runs on the agent scheduler and takes the lock itself.
        pendingFuture = agent.getScheduler().schedule(() -> expire(state, gen),
                delay, TimeUnit.MILLISECONDS);
    }

    /**
     * Clears the pending slot and bumps the generation so any in-flight timer
     * stands down.  Must be called under {@link #lock}.
     */
    private void cancelPending() {
        if (pendingFuture != null) {
            pendingFuture.cancel(false);
            pendingFuture = null;
        }
        pendingState = null;
        // Bumped even when nothing was pending, so every cancel invalidates any timer still
        // queued.
        armGeneration++;
    }

    /**
     * Scheduler callback: commits the state once its dwell has elapsed.
     * Generation-checked so a timer that escaped cancellation stands down.
     */
    private void expire(BulkPowerState state, long gen) {
        synchronized (lock) {
            if (gen != armGeneration) {
                return; // cancelled or superseded
            }
            // The generation is left alone because this timer is the live one and has finished.
            pendingFuture = null;
            pendingState = null;
            fireIfChanged(state);
        }
    }

    /**
     * The dwell delay of a state, in milliseconds: the node's delay for a
     * {@link BulkPowerStateWithDelayNode}, otherwise zero.
     */
    private long delayFor(BulkPowerState state) {
        BulkPowerStateNode node = nodes.get(state);
        return node instanceof BulkPowerStateWithDelayNode
                ? ((BulkPowerStateWithDelayNode) node).getDelay() : 0L;
    }

    /**
     * Commits {@code state} and notifies listeners only if the resulting event
     * (built fresh from the node) differs from the current one. Notifies with
     * both the previous and the current event.
     */
    private void fireIfChanged(BulkPowerState state) {
        // Committed before the comparison, so the state moves even when the event is equal and
        // nothing is fired.
        committedState = state;
        BulkPowerStateNode node = nodes.get(state);
        BulkPowerStateEvent newEvent = (node != null)
                ? node.toEvent()
                : new BulkPowerStateEvent(state, null, null);
        // A config change that leaves the committed node's values unchanged fires nothing.
        if (newEvent.equals(currentEvent)) {
            return;
        }
        BulkPowerStateEvent previous = currentEvent;
        currentEvent = newEvent;
        for (BulkPowerStateListener listener : listeners) {
            try {
                // Runs under the lock, so every notification source waits until all listeners
                // return.
                listener.onBulkPowerStateEvent(previous, newEvent);
            } catch (RuntimeException e) {
                // One failing listener must not stop delivery to the others.
                LOG.log(Level.WARNING, "BulkPowerStateListener threw during notification", e);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void disconnected(AgentInfo... agents) {
        for (AgentInfo agentInfo : agents) {
            // Disconnects of agents without the publisher property are ignored.
            if (agentInfo.hasAgentProperty("org.galvirio.ccs.subsystem.common.bulkPowerStatePublisher")) {
                // Through the same gate as a real notification, so a pending
                // dwell is cancelled and BPFUNKNOWN follows its own dwell.
                synchronized (lock) {
                    receive(BulkPowerState.BPFUNKNOWN);
                }
                // One BPFUNKNOWN per call, even when several publishers disconnect together.
                break;
            }
        }
    }

    private AgentMessagingLayer getMessagingAccess() {
        return agent.getAgentService(MessagingService.class).getMessagingAccess();
    }
}
