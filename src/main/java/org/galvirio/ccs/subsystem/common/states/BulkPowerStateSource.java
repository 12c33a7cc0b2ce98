package org.galvirio.ccs.subsystem.common.states;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Logger;

import org.galvirio.ccs.Agent;
import org.galvirio.ccs.bus.data.AgentInfo;
import org.galvirio.ccs.bus.messages.StatusMessage;
import org.galvirio.ccs.bus.messages.StatusStateChangeNotification;
import org.galvirio.ccs.bus.states.PhaseState;
import org.galvirio.ccs.bus.states.StateBundle;
import org.galvirio.ccs.command.annotations.Command;
import org.galvirio.ccs.commons.annotations.ConfigurationParameter;
import org.galvirio.ccs.commons.annotations.LookupField;
import org.galvirio.ccs.framework.HasLifecycle;
import org.galvirio.ccs.messaging.AgentMessagingLayer;
import org.galvirio.ccs.messaging.AgentPresenceListener;
import org.galvirio.ccs.messaging.BusMessageFilterFactory;
import org.galvirio.ccs.messaging.StatusMessageListener;
import org.galvirio.ccs.services.MessagingService;
import org.galvirio.ccs.utilities.taitime.CCSTimeStamp;

/**
 * Source of {@link BulkPowerState} events. Observes {@link StatusStateChangeNotification}s on the bus, runs the state through a
 * {@link DebounceStateChangeListener} and then a {@link CoalescingStateChangeListener}, and fans the result out to the registered
 * {@link StateChangeListener}s.
 * <p>
 * Each target-state delay is a {@link ConfigurationParameter}.
 * </p>
 * <p>
 * The source filters to {@link StatusStateChangeNotification}s from agents that carry the bulk-power publisher agent property,
 * reads the old and new state via {@link #stateOf(org.galvirio.ccs.bus.states.StateBundle)}, and feeds the pipeline. When such an
 * agent disconnects, {@code BPFUNKNOWN} is fed.
 *
 */
public class BulkPowerStateSource implements HasLifecycle, AgentPresenceListener {

    private static final Logger LOG = Logger.getLogger(BulkPowerStateSource.class.getName());
    private static final String CATEGORY = "BulkPower";

    @LookupField(strategy = LookupField.Strategy.TOP)
    private Agent agent;

    @ConfigurationParameter(category = CATEGORY,
            units = "ms",
            description = "Debounce delay before committing BPFUNKNOWN (quadbox absent or state unknown)")
    private volatile long bpfUnknownDelayMs = 1500L;

    @ConfigurationParameter(category = CATEGORY,
            units = "ms",
            description = "Debounce delay before committing BPF_CAMERA_OFF")
    private volatile long bpfCameraOffDelayMs = 800L;

    private final Object lock = new Object();
    private volatile boolean running = false;

    private DebounceStateChangeListener<BulkPowerState> debouncer;
    private CoalescingStateChangeListener<BulkPowerState> coalescer;
    private ExecutorService deliveryExecutor;

    private final StatusMessageListener statusListener = this::onStatusMessage;

    @Override
    public void build() {
        // single-thread executor used for listener delivery (so all deliveries are serialized)
        ExecutorService exec = Executors.newSingleThreadExecutor((Runnable r) -> {
            Thread t = new Thread(r, "bulkPowerApply-" + agent.getName());
            // Daemon thread, so a pending delivery does not keep the JVM alive.
            t.setDaemon(true);
            return t;
        });
        // Debounce timers run on the agent scheduler; deliveries run on the single thread above.
        initPipeline((command, delay, unit) -> agent.getScheduler().schedule(command, delay, unit), exec);
    }

    /**
     * Wires the debounce → coalesce → deliver pipeline.
     */
    void initPipeline(DelayScheduler scheduler,
            ExecutorService deliveryExecutor) {
        this.deliveryExecutor = deliveryExecutor;
        coalescer = new CoalescingStateChangeListener<>(deliveryExecutor);
        // delayForState reads the volatile parameters on each call, so a newly configured delay is
        // used by any later lookup.
        debouncer = new DebounceStateChangeListener<>(scheduler, this::delayForState);
        // Downstream listeners are registered on the coalescer, so they only see debounced,
        // coalesced states.
        debouncer.addListener(coalescer);
    }

    @Override
    public void init() {
        getMessagingAccess().getAgentPresenceManager().addAgentPresenceListener(this);
        // Only state-change notifications from agents with the publisher property reach
        // onStatusMessage.
        getMessagingAccess().addStatusMessageListener(statusListener,
                BusMessageFilterFactory.<StatusMessage>messageClass(StatusStateChangeNotification.class)
                        .and(m -> m.getOriginAgentInfo()
                                .hasAgentProperty("org.galvirio.ccs.subsystem.common.bulkPowerStatePublisher")));
    }

    @Override
    public void start() {
        // Set before seeding; from here addListener throws.
        running = true;
        // Seed BPFUNKNOWN as the initial state unless a state has already been committed. This is serialized with feed() on
        // `lock`, so a live change fed during start() and this seed cannot interleave.
        synchronized (lock) {
            if (debouncer.getCommittedState() == null) {
                debouncer.stateChanged(CCSTimeStamp.currentTime(), null, BulkPowerState.BPFUNKNOWN);
            }
        }
    }

    @Override
    public void shutdown() {
        // Bus listeners are removed first so events stop arriving before the pipeline is closed.
        getMessagingAccess().removeStatusMessageListener(statusListener);
        getMessagingAccess().getAgentPresenceManager().removeAgentPresenceListener(this);
        closePipeline();
    }

    void closePipeline() {
        if (debouncer != null) {
            debouncer.close();
        }
        if (coalescer != null) {
            coalescer.close();
        }
        if (deliveryExecutor != null) {
            // shutdownNow attempts to interrupt a running delivery and discards any queued one.
            deliveryExecutor.shutdownNow();
        }
    }

    /**
     * Register a downstream state-change listener. Must be called before the source starts; once it has started, registration
     * is rejected.
     *
     * @param listener the listener to add
     */
    public void addListener(StateChangeListener<BulkPowerState> listener) {
        // The coalescer is created in build, so registration also requires build to have run.
        if (running) {
            throw new IllegalStateException("addListener must be called in init(); the registration window is closed");
        }
        coalescer.addListener(listener);
    }

    /**
     * Remove a previously registered downstream state-change listener.
     *
     * @param listener the listener to remove
     */
    public void removeListener(StateChangeListener<BulkPowerState> listener) {
        coalescer.removeListener(listener);
    }

    private void onStatusMessage(StatusMessage msg) {
        // The filter set in init already restricts the type; this guards the pattern binding.
        if (!(msg instanceof StatusStateChangeNotification notification)) {
            return;
        }
        BulkPowerState newState = stateOf(notification.getNewState());
        // Notifications carrying no bulk power state are ignored, and so is a publisher going off
        // line: its departure feeds BPFUNKNOWN, not its last state.
        if (newState == null || notification.getNewState().isInState(PhaseState.OFF_LINE)) {
            return;
        }
        // the old state may be null and is passed on as is
        feed(notification.getStateTransitionTimestamp(), stateOf(notification.getOldState()), newState);
    }

    @Override
    public void disconnected(AgentInfo... info) {
        for (AgentInfo a : info) {
            // Feeds one BPFUNKNOWN per call even if several publishers disconnect together, with
            // the committed state as the old state.
            if (a.hasAgentProperty("org.galvirio.ccs.subsystem.common.bulkPowerStatePublisher")) {
                feed(CCSTimeStamp.currentTime(), debouncer.getCommittedState(), BulkPowerState.BPFUNKNOWN);
                return;
            }
        }
    }

    /**
     * Reads a {@link BulkPowerState} out of a {@link StateBundle}, or {@code null} if the bundle is absent.
     */
    private static BulkPowerState stateOf(StateBundle bundle) {
        return bundle == null ? null : bundle.getState(BulkPowerState.class);
    }

    /**
     * Feeds an observed transition into the pipeline.
     */
    void feed(CCSTimeStamp ts, BulkPowerState oldState, BulkPowerState newState) {
        // Shares lock with the seed in start, so the two cannot interleave.
        synchronized (lock) {
            debouncer.stateChanged(ts, oldState, newState);
        }
    }

    /**
     * With the defaults, BPFUNKNOWN waits 1500 ms and BPF_CAMERA_OFF 800 ms before being
     * committed; every other state uses 0.
     */
    private long delayForState(BulkPowerState state) {
        if (state == BulkPowerState.BPFUNKNOWN) {
            return bpfUnknownDelayMs;
        }
        if (state == BulkPowerState.BPF_CAMERA_OFF) {
            return bpfCameraOffDelayMs;
        }
        return 0L; // no delay for all other states
    }

    @Command(type = Command.CommandType.QUERY)
    public BulkPowerState getCommittedState() {
        return debouncer.getCommittedState();
    }

    /**
     * Stats summary; {@code delivered} counts coalesced downstream deliveries.
     */
    @Command(type = Command.CommandType.QUERY)
    public String getStats() {
        // received counts events entering the debouncer, delivered counts coalescer deliveries.
        return "received=" + debouncer.getEventsReceived()
                + " delivered=" + coalescer.getDelivered()
                + " debouncedAway=" + debouncer.getDebouncedAway()
                + " coalescedAway=" + coalescer.getPendingReplaced();
    }

    public long getBpfUnknownDelayMs() {
        return bpfUnknownDelayMs;
    }

    public void setBpfUnknownDelayMs(long bpfUnknownDelayMs) {
        this.bpfUnknownDelayMs = bpfUnknownDelayMs;
    }

    public long getBpfCameraOffDelayMs() {
        return bpfCameraOffDelayMs;
    }

    public void setBpfCameraOffDelayMs(long bpfCameraOffDelayMs) {
        this.bpfCameraOffDelayMs = bpfCameraOffDelayMs;
    }

    private AgentMessagingLayer getMessagingAccess() {
        return agent.getAgentService(MessagingService.class).getMessagingAccess();
    }
}
