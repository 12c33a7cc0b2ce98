/*
 * Exercises CoalescingSetPointListener by feeding it bulk-power events through
 * onBulkPowerStateEvent and replacing the hardware write with ControllableResponder, which records
 * each value and can hold an apply open on latches. Each test blocks an apply when it needs
 * arrivals to land while a write is in flight, then releases it and polls isQuiescent before
 * asserting. Assertions read both sides: the responder's applied list and counters, and the
 * listener's pending, last-applied and timing getters. setUp wires the responder and stub client
 * and sets the operator floor before starting the apply executor, and tearDown shuts it down.
 */
package org.galvirio.ccs.subsystem.common.bulkpower;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.galvirio.ccs.subsystem.common.states.BulkPowerState;

/**
 * Tests for {@link CoalescingSetPointListener}, the bulk-power set point
 * effector.
 *
 * <p>No hardware is present here, so the slow, blocking hardware call is
 * modelled with a controllable responder.
 *
 * <p>Under a burst {@code BPF0 → BPF1 → BPF2 → BPF5}, hardware observes the
 * initial value and BPF5's; BPF1 and BPF2 are dropped.
 */
public class CoalescingSetPointListenerTest {

    /**
     * Shared with the listener, so tests read its applied list, maxConcurrent and skippedAsEqual
     * to see what the hardware side actually received.
     */
    private ControllableResponder responder;
    private CoalescingSetPointListener listener;

    /**
     * Colder than any state's minimum, so the state minimum always governs.
     * The hardware range truncates it to -60.
     */
    private static final double COLDER_THAN_ANY_STATE = -100.0;

    @Before
    public void setUp() {
        responder = new ControllableResponder();
        listener = new CoalescingSetPointListener();
        // Both collaborators are assigned before startApplyExecutor, so the executor starts with
        // them already in place.
        listener.responder = responder;
        // No quadbox here; a stub client stands in.
        listener.client = new StubClient();
        listener.setUserSetPoint(COLDER_THAN_ANY_STATE);
        listener.startApplyExecutor();
    }

    @After
    public void tearDown() {
        // Shutting down after every test stops the apply executor from outliving the test.
        listener.shutdown();
    }

    /**
     * The third constructor argument is left null in every event these tests build.
     */
    private static BulkPowerStateEvent event(BulkPowerState state, Double minSetPoint) {
        return new BulkPowerStateEvent(state, minSetPoint, null);
    }

    /**
     * Waits until the gate reports itself quiescent, failing after ten seconds.
     */
    private void awaitQuiescent() throws InterruptedException {
        // System.nanoTime is monotonic, so wall-clock adjustments cannot shorten or stretch the
        // ten-second wait.
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (System.nanoTime() < deadline) {
            if (listener.isQuiescent()) {
                return;
            }
            Thread.sleep(2);
        }
        // The coalescing stats go into the message so a hang shows the gate's counters.
        throw new IllegalStateException("gate never went quiescent: " + listener.getCoalescingStats());
    }

    // ------------------------------------------------------------------
    // Happy path
    // ------------------------------------------------------------------

    @Test
    public void singleChangeWhenIdleIsApplied() throws Exception {
        // A null previous event models the first arrival; with the -100 floor, the warmer state
        // minimum -10 is what reaches the hardware.
        listener.onBulkPowerStateEvent(null, event(BulkPowerState.BPF0, -10.0));
        awaitQuiescent();

        Assert.assertEquals(Collections.singletonList(-10.0), responder.appliedValues());
        Assert.assertEquals(Double.valueOf(-10.0), listener.getLastApplied());
    }

    /**
     * Intermediate values are dropped, not queued.
     */
    @Test
    public void burstDuringOneApplyCollapsesToTheLastArrival() throws Exception {
        // entered is counted down once the apply has begun, and release holds that apply until the
        // test counts it down.
        CountDownLatch inFlight = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        responder.entered = inFlight;
        responder.release = release;

        listener.onBulkPowerStateEvent(null, event(BulkPowerState.BPF0, -10.0));
        // Waiting here guarantees the burst below arrives while the first apply is blocked;
        // otherwise each value could be applied on its own.
        Assert.assertTrue("first apply should have started", inFlight.await(5, TimeUnit.SECONDS));

        // The burst: BPF0 → BPF1 → BPF2 → BPF5, arriving while BPF0's
        // hardware call is still blocked.
        listener.onBulkPowerStateEvent(event(BulkPowerState.BPF0, -10.0), event(BulkPowerState.BPF1, -18.0));
        listener.onBulkPowerStateEvent(event(BulkPowerState.BPF1, -18.0), event(BulkPowerState.BPF2, -26.0));
        listener.onBulkPowerStateEvent(event(BulkPowerState.BPF2, -26.0), event(BulkPowerState.BPF5, -50.0));

        // Each arrival overwrites the single pending slot, so after -18, -26 and -50 only -50 is
        // left.
        Assert.assertEquals("only the newest may be pending", Double.valueOf(-50.0), listener.getPending());

        // The blocked apply already holds its own reference to the latch, so clearing the field
        // first lets the follow-up apply for -50 skip the latch entirely.
        responder.release = null;
        release.countDown();
        awaitQuiescent();

        Assert.assertEquals("intermediate values must be dropped",
                Arrays.asList(-10.0, -50.0), responder.appliedValues());
        Assert.assertEquals(Double.valueOf(-50.0), listener.getLastApplied());
    }

    /**
     * A, then B, then A again while A's apply is blocked: the second A equals
     * the applied value, so its write is skipped rather than repeated.
     */
    @Test
    public void aThenBThenAAppliesAOnceAndSkipsTheRedundantWrite() throws Exception {
        CountDownLatch inFlight = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        responder.entered = inFlight;
        responder.release = release;

        listener.onBulkPowerStateEvent(null, event(BulkPowerState.BPF0, -10.0));
        Assert.assertTrue(inFlight.await(5, TimeUnit.SECONDS));

        listener.onBulkPowerStateEvent(event(BulkPowerState.BPF0, -10.0), event(BulkPowerState.BPF1, -18.0));
        // The second arrival carries -10 again, which equals the value the blocked apply is about
        // to record.
        listener.onBulkPowerStateEvent(event(BulkPowerState.BPF1, -18.0), event(BulkPowerState.BPF0, -10.0));

        Assert.assertEquals("A replaced B as pending", Double.valueOf(-10.0), listener.getPending());

        responder.release = null;
        release.countDown();
        awaitQuiescent();

        // The responder sees -10 twice, but the second call matches its lastApplied and returns
        // early, so the list keeps one entry and skippedAsEqual becomes 1.
        Assert.assertEquals(Collections.singletonList(-10.0), responder.appliedValues());
        Assert.assertEquals("the redundant write must be skipped, not repeated",
                1, responder.skippedAsEqual);
        Assert.assertEquals(Double.valueOf(-10.0), listener.getLastApplied());
    }

    /**
     * For any interleaving, at most one hardware write executes at a time.
     */
    @Test
    public void appliesNeverOverlapUnderSustainedArrivals() throws Exception {
        // No latches are set, so applies run as fast as arrivals allow; the values fall from -10
        // by 0.5 each step, ending at -10 - 59 * 0.5 = -39.5.
        BulkPowerStateEvent previous = null;
        double last = 0;
        for (int i = 0; i < 60; i++) {
            last = -10.0 - i * 0.5;
            BulkPowerStateEvent current = event(BulkPowerState.BPF3, last);
            listener.onBulkPowerStateEvent(previous, current);
            previous = current;
        }

        awaitQuiescent();

        // The responder raises maxConcurrent whenever two applies overlap, so any value other than
        // 1 means writes overlapped.
        Assert.assertEquals("mutual exclusion violated", 1, responder.maxConcurrent);
        Assert.assertEquals(Double.valueOf(last), listener.getLastApplied());
    }

    /**
     * The callback stays fast while an apply is blocked: the slowest one must
     * return within 50 ms.
     */
    @Test
    public void callbackReturnsWellInsideTheFiftyMillisecondBound() throws Exception {
        CountDownLatch inFlight = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        responder.entered = inFlight;
        responder.release = release;

        listener.onBulkPowerStateEvent(null, event(BulkPowerState.BPF0, -10.0));
        Assert.assertTrue(inFlight.await(5, TimeUnit.SECONDS));

        BulkPowerStateEvent previous = event(BulkPowerState.BPF0, -10.0);
        // Fifty arrivals land while the first apply is held, so every one of them must return
        // without waiting for hardware.
        for (int i = 0; i < 50; i++) {
            BulkPowerStateEvent current = event(BulkPowerState.BPF2, -20.0 - i);
            listener.onBulkPowerStateEvent(previous, current);
            previous = current;
        }

        long worstMicros = listener.getMaxCallbackMicros();
        // 50_000 microseconds is the 50 ms bound.
        Assert.assertTrue("callback took " + worstMicros + " us, over the 50 ms bound",
                worstMicros < 50_000);

        // Releasing before the test ends lets the gate drain so tearDown does not find an apply
        // still blocked.
        responder.release = null;
        release.countDown();
        awaitQuiescent();
    }

    /**
     * An arrival that lands as the in-flight apply completes must not be left
     * pending with no applier to drain it. The release fires from its own
     * thread, racing the arrival, over many fresh listeners.
     */
    @Test
    public void arrivalAsApplyCompletesIsNotStrandedPending() throws Exception {
        // The race window is narrow, so the scenario is repeated on 200 fresh listeners to make a
        // stranded value likely to show up.
        final int iterations = 200;
        for (int i = 0; i < iterations; i++) {
            ControllableResponder r = new ControllableResponder();
            CoalescingSetPointListener l = new CoalescingSetPointListener();
            l.responder = r;
            l.client = new StubClient();
            l.setUserSetPoint(COLDER_THAN_ANY_STATE);
            l.startApplyExecutor();
            try {
                CountDownLatch inFlight = new CountDownLatch(1);
                CountDownLatch release = new CountDownLatch(1);
                r.entered = inFlight;
                r.release = release;

                l.onBulkPowerStateEvent(null, event(BulkPowerState.BPF0, -10.0));
                Assert.assertTrue(inFlight.await(5, TimeUnit.SECONDS));

                // Stop blocking and let the release race the next arrival.
                r.release = null;
                // countDown runs on its own thread so that completion of the in-flight apply races
                // the arrival below.
                Thread releaser = new Thread(release::countDown);
                releaser.start();

                l.onBulkPowerStateEvent(event(BulkPowerState.BPF0, -10.0),
                        event(BulkPowerState.BPF4, -42.0));
                // Joining ensures the release has happened before the drain check starts.
                releaser.join();

                // This poll uses the local listener because awaitQuiescent reads the shared field.
                long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(5);
                while (System.nanoTime() < deadline && !l.isQuiescent()) {
                    Thread.sleep(1);
                }

                Assert.assertTrue("iteration " + i + ": gate never drained — value stranded pending",
                        l.isQuiescent());
                Assert.assertEquals("iteration " + i + ": last arrival must win",
                        Double.valueOf(-42.0), l.getLastApplied());
                Assert.assertNull("iteration " + i + ": nothing may remain pending", l.getPending());
            } finally {
                l.shutdown();
            }
        }
    }

    // ------------------------------------------------------------------
    // Floor folding
    // ------------------------------------------------------------------

    /**
     * BPF5's minimum is colder than the operator's warmer request, so the
     * request floors the applied value.
     */
    @Test
    public void userSetPointFloorsTheAppliedValue() throws Exception {
        // The operator's -15 is warmer than BPF5's -50, so -15 is expected to be applied.
        listener.setUserSetPoint(-15.0);

        listener.onBulkPowerStateEvent(null, event(BulkPowerState.BPF5, -50.0));
        awaitQuiescent();

        Assert.assertEquals("the operator's warmer request should floor the state minimum",
                Double.valueOf(-15.0), listener.getLastApplied());
    }

    @Test
    public void computeClampsToTheHardwareRange() {
        // The floor of -999 dominates the state minimum of -999 and is truncated to the hardware
        // minimum of -60.
        listener.setUserSetPoint(-999.0);
        Assert.assertEquals("below-range must truncate at the hardware minimum",
                -60.0, listener.computeHwSetPoint(-999.0), 1e-9);

        // A floor of 999 dominates the state minimum of 0 and is truncated to the hardware maximum
        // of 30.
        listener.setUserSetPoint(999.0);
        Assert.assertEquals("above-range must truncate at the hardware maximum",
                30.0, listener.computeHwSetPoint(0.0), 1e-9);
    }

    // ------------------------------------------------------------------
    // Unchanged and missing minimums
    // ------------------------------------------------------------------

    @Test
    public void unchangedMinSetPointDoesNotTouchTheHardware() throws Exception {
        BulkPowerStateEvent first = event(BulkPowerState.BPF0, -10.0);
        listener.onBulkPowerStateEvent(null, first);
        awaitQuiescent();
        // One write for the first event; the repeat below must not add a second.
        Assert.assertEquals(1, responder.appliedValues().size());

        // Same minimum again.
        listener.onBulkPowerStateEvent(first, event(BulkPowerState.BPF0, -10.0));
        awaitQuiescent();

        Assert.assertEquals("an unchanged minSetPoint must not reach the hardware",
                1, responder.appliedValues().size());
        // Beyond the unchanged count, no apply may be left running after an ignored event.
        Assert.assertFalse(listener.isApplyInFlight());
    }

    @Test
    public void nullMinSetPointLeavesTheSetPointUnchanged() throws Exception {
        listener.onBulkPowerStateEvent(null, event(BulkPowerState.BPF0, -10.0));
        awaitQuiescent();

        // A null minimum on the new event must leave the -10 already applied as the only write.
        listener.onBulkPowerStateEvent(event(BulkPowerState.BPF0, -10.0), event(BulkPowerState.BPF1, null));
        awaitQuiescent();

        Assert.assertEquals(Collections.singletonList(-10.0), responder.appliedValues());
    }

    // ------------------------------------------------------------------
    // Test doubles
    // ------------------------------------------------------------------

    /**
     * An applier whose apply can be held open and signalled, standing in for a
     * slow hardware call.
     */
    private static final class ControllableResponder implements SetPointResponder {

        /**
         * It is synchronized because the apply thread adds entries while the test thread reads
         * them through appliedValues.
         */
        private final List<Double> applied = Collections.synchronizedList(new ArrayList<>());
        private final AtomicInteger concurrent = new AtomicInteger();
        /**
         * The field is volatile for visibility, while the compare-and-raise in applySetPoint runs
         * under the instance lock.
         */
        private volatile int maxConcurrent;
        private volatile Double lastApplied;
        private volatile int skippedAsEqual;

        /**
         * Both latches are volatile because the test thread sets or clears them while the apply
         * thread reads them.
         */
        private volatile CountDownLatch release;
        private volatile CountDownLatch entered;

        @Override
        public void applySetPoint(double hwSetPoint) throws Exception {
            // The equality check runs before the concurrency count, so skipped calls never raise
            // maxConcurrent; == here unboxes last to compare doubles.
            Double last = lastApplied;
            if (last != null && last == hwSetPoint) {
                skippedAsEqual++;
                return;
            }

            int now = concurrent.incrementAndGet();
            synchronized (this) {
                if (now > maxConcurrent) {
                    maxConcurrent = now;
                }
            }
            try {
                // Local copies keep the latch the method started with, even if the test nulls the
                // field mid-call.
                CountDownLatch e = entered;
                if (e != null) {
                    e.countDown();
                }
                CountDownLatch r = release;
                // A release that never comes fails the apply after ten seconds instead of hanging
                // the executor.
                if (r != null && !r.await(10, TimeUnit.SECONDS)) {
                    throw new IllegalStateException("apply was never released");
                }
                // Values are recorded only after the release, so a held apply appears neither in
                // the list nor as lastApplied.
                applied.add(hwSetPoint);
                lastApplied = hwSetPoint;
            } finally {
                // The finally block lowers the counter even when the release times out and the
                // method throws.
                concurrent.decrementAndGet();
            }
        }

        @Override
        public Double getLastApplied() {
            return lastApplied;
        }

        /**
         * The copy is taken while holding the list's lock, since iterating a synchronized list
         * needs that lock held.
         */
        List<Double> appliedValues() {
            synchronized (applied) {
                return new ArrayList<>(applied);
            }
        }
    }

    /**
     * A client with no quadbox behind it.
     */
    private static final class StubClient extends BulkPowerStateClient {
    }

}
