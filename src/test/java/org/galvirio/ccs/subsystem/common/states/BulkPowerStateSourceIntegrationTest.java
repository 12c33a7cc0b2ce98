package org.galvirio.ccs.subsystem.common.states;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Assert;
import org.junit.Test;
import org.galvirio.ccs.BootUtils;
import org.galvirio.ccs.Subsystem;
import org.galvirio.ccs.bus.states.PhaseState;
import org.galvirio.ccs.messaging.CcsTestCaseTemplate;
import org.galvirio.ccs.services.AgentStateService;
import org.galvirio.ccs.subsystem.common.bulkpower.sim.BulkPowerPublisherSim;
import org.galvirio.ccs.subsystem.common.bulkpower.sim.LoggingStateChangeListener;

/**
 * Integration tests for the bulk power state source over real messaging.
 * Pairs a quadbox-like publisher ({@link BulkPowerPublisherSim}) with a
 * consumer, and checks the states the consumer delivers.
 *
 * <p>The consumer records all {@code bulkPowerState} deliveries through a
 * {@link LoggingStateChangeListener}, so assertions inspect ordered history
 * and use {@link Thread#sleep} for the delayed-transition timings.
 */
public class BulkPowerStateSourceIntegrationTest extends CcsTestCaseTemplate {

    /** Boots a subsystem from its description and waits until it is operational. */
    private Subsystem boot(String description, String seed) throws Exception {
        // Each test passes its own seed strings, so the agents of different tests are booted under
        // different names.
        Subsystem s = BootUtils.getSubsystemFromFile(description, null, genTestName(seed));
        s.startAgent();
        try {
            s.getAgentService(AgentStateService.class).waitForStatePredicate(
                    state -> state.isInState(PhaseState.OPERATIONAL), 10, TimeUnit.SECONDS);
        } catch (Exception e) {
            s.shutdownAgent();
            throw e;
        }
        return s;
    }

    private static LoggingStateChangeListener listenerOf(Subsystem consumer) {
        // The consumer's description must supply a LoggingStateChangeListener at this path, or the
        // cast fails.
        return (LoggingStateChangeListener) consumer.getComponentLookup()
                .getComponentByPath("bulkPowerListener");
    }

    private static BulkPowerState latest(LoggingStateChangeListener l) {
        List<BulkPowerState> states = l.getStates();
        // null when nothing has been delivered yet.
        return states.isEmpty() ? null : states.get(states.size() - 1);
    }

    private static int countState(LoggingStateChangeListener l, BulkPowerState s) {
        int n = 0;
        for (BulkPowerState x : l.getStates()) {
            if (x == s) {
                n++;
            }
        }
        return n;
    }

    /** Polls until {@code target} deliveries have arrived, or a timeout expires. */
    private static void awaitDeliveries(LoggingStateChangeListener l, int target) throws InterruptedException {
        // Returns silently on timeout; the caller's assertion reports the failure.
        long deadline = System.currentTimeMillis() + 5000;
        while (l.getStates().size() < target && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
    }

    /** Polls until the most recent delivery is {@code state}, or a timeout expires. */
    private static void awaitState(LoggingStateChangeListener l, BulkPowerState state) throws InterruptedException {
        // Also returns silently on timeout, so every call is followed by an assertion on latest.
        long deadline = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < deadline) {
            if (latest(l) == state) {
                return;
            }
            Thread.sleep(50);
        }
    }

    @Test
    public void consumerReceivesPublishedStateAndTransitions() throws Exception {
        Subsystem publisher = boot("BulkPowerPublisher", "srcBpsPublisher");
        Subsystem consumer = null;
        try {
            ((BulkPowerPublisherSim) publisher).setBulkPowerState(BulkPowerState.BPF3);
            consumer = boot("BulkPowerSourceConsumer", "srcBpsConsumer");
            LoggingStateChangeListener listener = listenerOf(consumer);
            // Join-time acquisition: the consumer commits the publisher's current value.
            awaitState(listener, BulkPowerState.BPF3);
            Assert.assertEquals("consumer should receive quadbox's current state on join",
                    BulkPowerState.BPF3, latest(listener));

            // A live transition is committed too.
            int before = listener.getStates().size();
            ((BulkPowerPublisherSim) publisher).setBulkPowerState(BulkPowerState.BPF5);
            awaitDeliveries(listener, before + 1);
            Assert.assertEquals(BulkPowerState.BPF5, latest(listener));
        } finally {
            if (consumer != null) {
                consumer.shutdownAgent();   // consumer first, then publisher
            }
            publisher.shutdownAgent();
        }
    }

    @Test
    public void delayedStateFiresOnlyAfterDelay() throws Exception {
        Subsystem publisher = boot("BulkPowerPublisher", "srcDelayPublisher");
        Subsystem consumer = null;
        try {
            consumer = boot("BulkPowerSourceConsumer", "srcDelayConsumer");
            LoggingStateChangeListener listener = listenerOf(consumer);
            BulkPowerPublisherSim pub = (BulkPowerPublisherSim) publisher;

            pub.setBulkPowerState(BulkPowerState.BPF3);
            awaitState(listener, BulkPowerState.BPF3);

            // BPFUNKNOWN is a delayed state: it must not commit until the delay
            // elapses.
            int unknownBefore = countState(listener, BulkPowerState.BPFUNKNOWN);
            pub.setBulkPowerState(BulkPowerState.BPFUNKNOWN);
            // The check only means something if 150 ms is shorter than the consumer's configured
            // delay.
            Thread.sleep(150);
            Assert.assertEquals("delayed state must not commit before its delay elapses",
                    unknownBefore, countState(listener, BulkPowerState.BPFUNKNOWN));

            // After the delay, it commits.
            awaitState(listener, BulkPowerState.BPFUNKNOWN);
            Assert.assertEquals(BulkPowerState.BPFUNKNOWN, latest(listener));
        } finally {
            if (consumer != null) {
                consumer.shutdownAgent();
            }
            publisher.shutdownAgent();
        }
    }

    @Test
    public void differentStateDuringDelayCancelsIt() throws Exception {
        Subsystem publisher = boot("BulkPowerPublisher", "srcCancelPublisher");
        Subsystem consumer = null;
        try {
            consumer = boot("BulkPowerSourceConsumer", "srcCancelConsumer");
            LoggingStateChangeListener listener = listenerOf(consumer);
            BulkPowerPublisherSim pub = (BulkPowerPublisherSim) publisher;

            pub.setBulkPowerState(BulkPowerState.BPF3);
            awaitState(listener, BulkPowerState.BPF3);

            pub.setBulkPowerState(BulkPowerState.BPFUNKNOWN);  // starts the delay
            // 120 ms, still inside the delay, so BPF5 arrives while BPFUNKNOWN is pending.
            Thread.sleep(120);
            pub.setBulkPowerState(BulkPowerState.BPF5);        // different state cancels it
            awaitState(listener, BulkPowerState.BPF5);

            // Wait past when the cancelled BPFUNKNOWN timer would have fired.
            Thread.sleep(600);
            Assert.assertEquals("a superseded delayed state must never fire", 0L,
                    countState(listener, BulkPowerState.BPFUNKNOWN));
            Assert.assertEquals(BulkPowerState.BPF5, latest(listener));
        } finally {
            if (consumer != null) {
                consumer.shutdownAgent();
            }
            publisher.shutdownAgent();
        }
    }

    @Test
    public void publisherDepartureSynthesizesUnknown() throws Exception {
        Subsystem publisher = boot("BulkPowerPublisher", "srcAbsPublisher");
        Subsystem consumer = null;
        try {
            consumer = boot("BulkPowerSourceConsumer", "srcAbsConsumer");
            LoggingStateChangeListener listener = listenerOf(consumer);
            ((BulkPowerPublisherSim) publisher).setBulkPowerState(BulkPowerState.BPF3);
            awaitState(listener, BulkPowerState.BPF3);

            // Stop the publisher → departure → synthesized BPFUNKNOWN (never BPF_CAMERA_OFF).
            publisher.shutdownAgent();
            // Nulled so the finally block does not shut the publisher down a second time.
            publisher = null;
            awaitState(listener, BulkPowerState.BPFUNKNOWN);
            Assert.assertEquals(BulkPowerState.BPFUNKNOWN, latest(listener));
            Assert.assertEquals("publisher absence must land on BPFUNKNOWN, never BPF_CAMERA_OFF",
                    0L, countState(listener, BulkPowerState.BPF_CAMERA_OFF));
        } finally {
            if (consumer != null) {
                consumer.shutdownAgent();
            }
            if (publisher != null) {
                publisher.shutdownAgent();
            }
        }
    }

    @Test
    public void coldStartWithNoPublisherSynthesizesUnknown() throws Exception {
        // No publisher at all: the consumer joins alone and must still commit a
        // synthesized BPFUNKNOWN once its delay lapses.
        Subsystem consumer = boot("BulkPowerSourceConsumer", "srcColdConsumer");
        try {
            LoggingStateChangeListener listener = listenerOf(consumer);
            awaitState(listener, BulkPowerState.BPFUNKNOWN);
            // awaitState never fails, so this assertion is what catches a missing placeholder.
            Assert.assertEquals(BulkPowerState.BPFUNKNOWN, latest(listener));
        } finally {
            consumer.shutdownAgent();
        }
    }

    @Test
    public void coldStartUnknownCancelledByPresentPublisher() throws Exception {
        // A publisher is present from boot, so no departure fires. The joined value
        // cancels the delayed placeholder.
        Subsystem publisher = boot("BulkPowerPublisher", "srcColdOkPublisher");
        // Stays null if the consumer's boot throws, which lets finally skip it.
        Subsystem consumer = null;
        try {
            // The publisher sets a real state before the consumer joins, so the
            // join value is a real (non-UNKNOWN) state.
            ((BulkPowerPublisherSim) publisher).setBulkPowerState(BulkPowerState.BPF3);
            consumer = boot("BulkPowerSourceConsumer", "srcColdOkConsumer");
            LoggingStateChangeListener listener = listenerOf(consumer);
            awaitState(listener, BulkPowerState.BPF3);

            // 700 ms gives the same margin as the cancellation test. A surviving placeholder timer
            // would have fired by now.
            Thread.sleep(700);   // past when the (cancelled) BPFUNKNOWN timer would fire
            Assert.assertEquals("a present publisher must cancel the cold-start UNKNOWN",
                    0L, countState(listener, BulkPowerState.BPFUNKNOWN));
            Assert.assertEquals(BulkPowerState.BPF3, latest(listener));
        } finally {
            if (consumer != null) {
                consumer.shutdownAgent();
            }
            publisher.shutdownAgent();
        }
    }
}
