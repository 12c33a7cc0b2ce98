package org.galvirio.ccs.subsystem.common.bulkpower;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Assert;
import org.junit.Test;
import org.galvirio.ccs.BootUtils;
import org.galvirio.ccs.ComponentConfigurationEnvironment;
import org.galvirio.ccs.ConfigurationService;
import org.galvirio.ccs.Subsystem;
import org.galvirio.ccs.bus.states.PhaseState;
import org.galvirio.ccs.messaging.CcsTestCaseTemplate;
import org.galvirio.ccs.services.AgentStateService;
import org.galvirio.ccs.subsystem.common.bulkpower.sim.BulkPowerPublisherSim;
import org.galvirio.ccs.subsystem.common.bulkpower.sim.LoggingBulkPowerStateListener;
import org.galvirio.ccs.subsystem.common.states.BulkPowerState;

/**
 * Integration test for the bulk-power state pipeline.
 *
 * <p>Boots a publisher (the {@code BulkPowerPublisher} test assembly wrapping
 * {@link BulkPowerPublisherSim}) and a consumer (the {@code BulkPowerConsumer}
 * test assembly wrapping {@link LoggingBulkPowerStateListener}) and observes
 * the bulk-power state arriving at the consumer's listener.
 *
 * @see BulkPowerPublisherSim
 * @see LoggingBulkPowerStateListener
 */
public class BulkPowerStateClientIntegrationTest extends CcsTestCaseTemplate {

    // -------------------------------------------------------------------
    // Helpers
    // -------------------------------------------------------------------

    private static void waitOperational(Subsystem s) throws Exception {
        // Waits up to 10 seconds for the agent to reach OPERATIONAL. Every test boots through
        // this, so components are started before the simulator or listener is touched.
        s.getAgentService(AgentStateService.class)
                .waitForStatePredicate(st -> st.isInState(PhaseState.OPERATIONAL), 10, TimeUnit.SECONDS);
    }

    /**
     * Boots a subsystem from its description file and blocks until it is operational. Each test
     * passes its own seed through genTestName, so its agent names differ from those of other
     * tests.
     */
    private Subsystem boot(String description, String seed) throws Exception {
        Subsystem s = BootUtils.getSubsystemFromFile(description, null, genTestName(seed));
        s.startAgent();
        try {
            waitOperational(s);
        } catch (Exception e) {
            s.shutdownAgent();
            throw e;
        }
        return s;
    }

    /**
     * The listener is found by its path in the consumer's component tree. The cast fails if the
     * consumer description places another type at that path.
     */
    private static LoggingBulkPowerStateListener listenerOf(Subsystem consumer) {
        return (LoggingBulkPowerStateListener) consumer.getComponentLookup()
                .getComponentByPath("bulkPowerListener");
    }

    /**
     * Returns null when nothing has arrived yet, so callers must null-check before reading the
     * state.
     */
    private static BulkPowerStateEvent latest(LoggingBulkPowerStateListener listener) {
        List<BulkPowerStateEvent> events = listener.getEvents();
        return events.isEmpty() ? null : events.get(events.size() - 1);
    }

    /**
     * Polls every 50 ms for at most 5 s. It returns without failing on timeout, and the assertion
     * that follows reports the shortfall.
     */
    private static void awaitEvents(LoggingBulkPowerStateListener listener, int n) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        while (listener.getEvents().size() < n && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
    }

    /**
     * Looks only at the most recent event, so an earlier event with the wanted state does not
     * count. Like awaitEvents, it returns silently after 5 s and leaves the verdict to the
     * caller's assertions.
     */
    private static void awaitState(LoggingBulkPowerStateListener listener, BulkPowerState state)
            throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < deadline) {
            BulkPowerStateEvent e = latest(listener);
            if (e != null && e.getState() == state) {
                return;
            }
            Thread.sleep(50);
        }
    }

    /**
     * A negative check cannot be polled for. The fixed 500 ms sleep is the window in which a
     * wrongly fired callback would have to show up.
     */
    private static void assertNoNewEvent(LoggingBulkPowerStateListener listener, int before)
            throws InterruptedException {
        Thread.sleep(500);
        Assert.assertEquals("a config change to a non-current state must not fire", before, listener.getEvents().size());
    }

    /**
     * The per-state configuration environment for {@code state} in the
     * consumer.
     */
    private static ComponentConfigurationEnvironment configFor(Subsystem consumer, BulkPowerState state) {
        // The environment name is "bulkPowerStateClient/" plus the enum constant name, e.g.
        // "bulkPowerStateClient/BPF3".
        return consumer.getAgentService(ConfigurationService.class)
                .getComponentConfigurationEnvironment("bulkPowerStateClient/" + state.name());
    }

    /**
     * Counts matching events over the whole history, not just the latest one.
     */
    private static int countState(LoggingBulkPowerStateListener listener, BulkPowerState state) {
        int n = 0;
        for (BulkPowerStateEvent e : listener.getEvents()) {
            if (e.getState() == state) {
                n++;
            }
        }
        return n;
    }

    /**
     * Submits and commits a new {@code delay} for the given state's
     * configuration in the consumer.
     */
    private static void setDelay(Subsystem consumer, BulkPowerState state, long ms) {
        // A submitted change has no effect until it is committed. The commit is what reaches the
        // consumer's per-state node.
        ComponentConfigurationEnvironment env = configFor(consumer, state);
        env.submitChange("delay", ms);
        env.commitSubmittedChangesForComponent();
    }

    // -------------------------------------------------------------------
    // Tests
    // -------------------------------------------------------------------

    /**
     * A delayed state must NOT transition immediately, mustn't fire, and must
     * only become current once its configured delay has elapsed.
     */
    @Test
    public void delayedStateFiresOnlyAfterDelay() throws Exception {
        Subsystem publisher = boot("BulkPowerPublisher", "delayPublisher");
        Subsystem consumer = boot("BulkPowerConsumer", "delayConsumer");
        try {
            LoggingBulkPowerStateListener listener = listenerOf(consumer);
            BulkPowerPublisherSim pub = (BulkPowerPublisherSim) publisher;
            pub.setBulkPowerState(BulkPowerState.BPF3); // non-delayed
            awaitState(listener, BulkPowerState.BPF3);

            // The delay is set before the delayed state is published, so the 800 ms applies to
            // this transition.
            setDelay(consumer, BulkPowerState.BPFUNKNOWN, 800);

            // Counting rather than checking the latest event keeps an earlier BPFUNKNOWN already
            // in the history from satisfying the check.
            int unknownBefore = countState(listener, BulkPowerState.BPFUNKNOWN);
            pub.setBulkPowerState(BulkPowerState.BPFUNKNOWN);

            // 250 ms leaves 550 ms of margin before the 800 ms delay would commit.
            Thread.sleep(250); // still inside the 800 ms delay
            Assert.assertEquals(
                    "delayed state must not commit before its delay elapses",
                    unknownBefore,
                    countState(listener, BulkPowerState.BPFUNKNOWN));

            // awaitState allows up to 5 s, well beyond the 800 ms delay.
            awaitState(listener, BulkPowerState.BPFUNKNOWN);
            Assert.assertEquals(BulkPowerState.BPFUNKNOWN, latest(listener).getState());
        } finally {
            consumer.shutdownAgent();
            publisher.shutdownAgent();
        }
    }

    /**
     * A DIFFERENT state arriving while one is delayed must cancel the pending
     * transition and itself take effect.
     */
    @Test
    public void differentStateDuringDelayCancelsIt() throws Exception {
        Subsystem publisher = boot("BulkPowerPublisher", "cancelPublisher");
        Subsystem consumer = boot("BulkPowerConsumer", "cancelConsumer");
        try {
            LoggingBulkPowerStateListener listener = listenerOf(consumer);
            BulkPowerPublisherSim pub = (BulkPowerPublisherSim) publisher;
            pub.setBulkPowerState(BulkPowerState.BPF3);
            awaitState(listener, BulkPowerState.BPF3);

            setDelay(consumer, BulkPowerState.BPFUNKNOWN, 800);

            pub.setBulkPowerState(BulkPowerState.BPFUNKNOWN);
            // 150 ms into the 800 ms window, so BPF5 arrives while BPFUNKNOWN is still pending.
            Thread.sleep(150); // inside the delay window

            pub.setBulkPowerState(BulkPowerState.BPF5); // different -> cancels the delayed one
            awaitState(listener, BulkPowerState.BPF5);

            // This is about 1150 ms after BPFUNKNOWN was published, past the 800 ms point at which
            // it would have fired if not cancelled.
            Thread.sleep(1000); // well past the original 800 ms delay
            // Zero over the whole history, so this also requires that no BPFUNKNOWN appeared
            // earlier in the test.
            Assert.assertEquals(
                    "a superseded delayed state must never fire",
                    0L,
                    countState(listener, BulkPowerState.BPFUNKNOWN));
            Assert.assertEquals(BulkPowerState.BPF5, latest(listener).getState());
        } finally {
            consumer.shutdownAgent();
            publisher.shutdownAgent();
        }
    }

    /**
     * When the publisher goes away, the consumer must land on BPFUNKNOWN; it
     * must NOT emit BPF_CAMERA_OFF.
     */
    @Test
    public void publisherDepartureSynthesizesUnknown() throws Exception {
        Subsystem publisher = boot("BulkPowerPublisher", "absPublisher");
        Subsystem consumer = boot("BulkPowerConsumer", "absConsumer");
        try {
            LoggingBulkPowerStateListener listener = listenerOf(consumer);
            BulkPowerPublisherSim pub = (BulkPowerPublisherSim) publisher;
            pub.setBulkPowerState(BulkPowerState.BPF3);
            awaitState(listener, BulkPowerState.BPF3);

            // A 600 ms delay is configured before the departure. awaitState's 5 s window exceeds
            // it.
            setDelay(consumer, BulkPowerState.BPFUNKNOWN, 600);

            publisher.shutdownAgent();
            // Nulled so the finally block does not shut the publisher down a second time.
            publisher = null;

            awaitState(listener, BulkPowerState.BPFUNKNOWN);
            Assert.assertEquals(BulkPowerState.BPFUNKNOWN, latest(listener).getState());
            Assert.assertEquals(
                    "publisher absence must land on BPFUNKNOWN, never BPF_CAMERA_OFF",
                    0L,
                    countState(listener, BulkPowerState.BPF_CAMERA_OFF));
        } finally {
            consumer.shutdownAgent();
            if (publisher != null) {
                publisher.shutdownAgent();
            }
        }
    }

    /**
     * Cold start with NO publisher up: the consumer gets BPFUNKNOWN, like any
     * absence.
     */
    @Test
    public void coldStartWithNoPublisherSynthesizesUnknown() throws Exception {
        // Only the consumer is booted, so nothing publishes a state.
        Subsystem consumer = boot("BulkPowerConsumer", "coldConsumer");
        try {
            LoggingBulkPowerStateListener listener = listenerOf(consumer);
            // No publisher present: the consumer still gets a BPFUNKNOWN
            // current state.
            awaitState(listener, BulkPowerState.BPFUNKNOWN);
            Assert.assertEquals(BulkPowerState.BPFUNKNOWN, latest(listener).getState());
        } finally {
            consumer.shutdownAgent();
        }
    }

    /**
     * Cold start where the publisher IS up with a real state: the pending cold
     * start UNKNOWN is cancelled and the publisher's state wins.
     */
    @Test
    public void coldStartUnknownCancelledByPresentPublisher() throws Exception {
        Subsystem publisher = boot("BulkPowerPublisher", "coldOkPublisher");
        // Stays null until booted, so the finally block can tell whether the consumer started.
        Subsystem consumer = null;
        try {
            ((BulkPowerPublisherSim) publisher).setBulkPowerState(BulkPowerState.BPF3);
            // The publisher's state is set before the consumer boots, so a real state is already
            // present when the consumer joins.
            consumer = boot("BulkPowerConsumer", "coldOkConsumer");
            LoggingBulkPowerStateListener listener = listenerOf(consumer);

            awaitState(listener, BulkPowerState.BPF3);
            // 1800 ms is the window in which an uncancelled cold-start BPFUNKNOWN would have to
            // appear.
            Thread.sleep(1800); // give a pending cold-start UNKNOWN time to fire
            Assert.assertEquals(
                    "a present publisher must cancel the cold-start UNKNOWN",
                    0L,
                    countState(listener, BulkPowerState.BPFUNKNOWN));
            Assert.assertEquals(BulkPowerState.BPF3, latest(listener).getState());
        } finally {
            if (consumer != null) {
                consumer.shutdownAgent();
            }
            publisher.shutdownAgent();
        }
    }

    /**
     * The end-to-end contract: the publisher reports a state, the consumer
     * receives it, propagates it to its listener, and fires again on a
     * transition.
     */
    @Test
    public void consumerReceivesPublishedStateAndTransitions() throws Exception {
        Subsystem publisher = boot("BulkPowerPublisher", "bpsPublisher");
        // Seed the publisher with an initial state BEFORE the consumer joins,
        // so the consumer's initial-state delivery is exercised.
        ((BulkPowerPublisherSim) publisher).setBulkPowerState(BulkPowerState.BPF3);

        Subsystem consumer = boot("BulkPowerConsumer", "bpsConsumer");
        try {
        LoggingBulkPowerStateListener listener = listenerOf(consumer);
        // The consumer's join triggers at least one event for the
        // publisher's current state.
        awaitEvents(listener, 1);
        // awaitEvents can time out silently. The isEmpty check turns that into a failure.
        List<BulkPowerStateEvent> afterJoin = listener.getEvents();
        Assert.assertFalse("consumer should receive quadbox's current state on join", afterJoin.isEmpty());
        Assert.assertEquals("latest event should reflect the published state", BulkPowerState.BPF3, latest(listener).getState());

        // Snapshot of the count, so the wait below targets exactly one more event.
        int before = listener.getEvents().size();
        ((BulkPowerPublisherSim) publisher).setBulkPowerState(BulkPowerState.BPF5);
        awaitEvents(listener, before + 1);
        Assert.assertEquals(BulkPowerState.BPF5, latest(listener).getState());
        } finally {
            consumer.shutdownAgent();
            publisher.shutdownAgent();
        }
    }

    /**
     * Submits and commits configuration changes through the per-state
     * environments and asserts that the listener fires only for changes to
     * the CURRENT state, once per committed change.
     */
    @Test
    public void configChangeFiresForCurrentStateOnly() throws Exception {
        Subsystem publisher = boot("BulkPowerPublisher", "cfgPublisher");
        Subsystem consumer = boot("BulkPowerConsumer", "cfgConsumer");
        try {
        LoggingBulkPowerStateListener listener = listenerOf(consumer);
        BulkPowerPublisherSim pub = (BulkPowerPublisherSim) publisher;

        pub.setBulkPowerState(BulkPowerState.BPF3);
        awaitState(listener, BulkPowerState.BPF3);
        // Baseline taken after BPF3 is current, so each following step counts only its own events.
        int before = listener.getEvents().size();

        // 1a. Single-field config change to the CURRENT state: fires the
        // callback once, carrying the patched value and the untouched fields.
        ComponentConfigurationEnvironment bpf3 = configFor(consumer, BulkPowerState.BPF3);
        bpf3.submitChange("minSetPoint", -40.0);
        bpf3.commitSubmittedChangesForComponent();

        awaitEvents(listener, before + 1);
        // awaitEvents stops once the count reaches before + 1. The exact match then rejects a
        // second callback that was already delivered.
        Assert.assertEquals("current-state config change should fire exactly once", before + 1, listener.getEvents().size());
        BulkPowerStateEvent a = latest(listener);
        Assert.assertEquals(BulkPowerState.BPF3, a.getState());
        Assert.assertEquals(Double.valueOf(-40.0), a.getMinSetPoint());
        // Only minSetPoint was changed, so maxFlowRate must still hold 1.7, the value BPF3's
        // configuration loads with.
        Assert.assertEquals("untouched fields must keep their loaded values", Double.valueOf(1.7), a.getMaxFlowRate());

        // 1b. A multi-field change submitted as one batch -> ONE callback
        // with both fields applied.
        before = listener.getEvents().size();
        Map<String, Object> bulk = new HashMap<>();
        bulk.put("minSetPoint", -41.0);
        bulk.put("maxFlowRate", 1.8);
        // Both fields go in one submission and one commit, so the consumer sees a single change.
        bpf3.submitChanges(bulk);
        bpf3.commitSubmittedChangesForComponent();

        awaitEvents(listener, before + 1);
        Assert.assertEquals("a multi-field bulk change fires once, not once per field", before + 1, listener.getEvents().size());
        BulkPowerStateEvent bulkEvt = latest(listener);
        Assert.assertEquals(Double.valueOf(-41.0), bulkEvt.getMinSetPoint());
        Assert.assertEquals(Double.valueOf(1.8), bulkEvt.getMaxFlowRate());

        // 1c. Change to a NON-current state: stored, surfaced on the next
        // BulkPowerState transition, and NOT fired immediately.
        before = listener.getEvents().size();
        // BPF3 is current, not BPF5, so this commit must be stored without firing.
        ComponentConfigurationEnvironment bpf5 = configFor(consumer, BulkPowerState.BPF5);
        bpf5.submitChange("minSetPoint", -55.0);
        bpf5.commitSubmittedChangesForComponent();

        // The stored -55.0 must surface only once BPF5 becomes current.
        assertNoNewEvent(listener, before);
        pub.setBulkPowerState(BulkPowerState.BPF5);
        awaitEvents(listener, before + 1);
        BulkPowerStateEvent c = latest(listener);
        Assert.assertEquals(BulkPowerState.BPF5, c.getState());
        Assert.assertEquals("the non-current change was stored and surfaces on transition", Double.valueOf(-55.0), c.getMinSetPoint());
        } finally {
            consumer.shutdownAgent();
            publisher.shutdownAgent();
        }
    }
}
