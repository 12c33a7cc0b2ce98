package org.galvirio.ccs.subsystem.common.states;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.galvirio.ccs.utilities.taitime.CCSTimeStamp;

/**
 * Exercises per-state debouncing. Zero-delay states are delivered immediately. A delayed state
 * arms a timer, and it is dropped if another state arrives or the committed state returns within
 * the window. oldState chains from the last delivered state.
 */
public class DebounceStateChangeListenerTest {

    /**
     * Keeps the timestamp so tests can check it is the very object passed on arrival.
     */
    private static final class Delivery {
        final CCSTimeStamp ts;
        final BulkPowerState oldState;
        final BulkPowerState newState;

        Delivery(CCSTimeStamp ts, BulkPowerState oldState, BulkPowerState newState) {
            this.ts = ts;
            this.oldState = oldState;
            this.newState = newState;
        }

        @Override
        public String toString() {
            return oldState + "->" + newState;
        }
    }

    /** Synchronous test listener that records each delivery with its timestamp. */
    private static final class RecordingListener implements StateChangeListener<BulkPowerState> {

        /**
         * Immediate states are recorded on the caller thread and delayed ones on the scheduler
         * thread, so the list must be synchronized.
         */
        private final List<Delivery> deliveries = Collections.synchronizedList(new ArrayList<>());

        @Override
        public void stateChanged(CCSTimeStamp ts, BulkPowerState oldState, BulkPowerState newState) {
            deliveries.add(new Delivery(ts, oldState, newState));
        }

        List<Delivery> all() {
            synchronized (deliveries) {
                return new ArrayList<>(deliveries);
            }
        }

        int size() {
            return deliveries.size();
        }
    }

    private static final CCSTimeStamp TS = CCSTimeStamp.currentTime();
    // Long enough to observe "not yet", short enough to keep the suite fast.
    private static final long DELAY_MS = 150;

    private ScheduledExecutorService scheduler;
    private RecordingListener listener;

    @Before
    public void setUp() {
        scheduler = Executors.newSingleThreadScheduledExecutor();
        listener = new RecordingListener();
    }

    @After
    public void tearDown() {
        scheduler.shutdownNow();
    }

    /**
     * Only these two states are delayed. Every state absent from the map is expected to be
     * delivered immediately, as zeroDelayStateIsDeliveredImmediately shows.
     */
    private DebounceStateChangeListener<BulkPowerState> debouncedUnknowns() {
        DebounceStateChangeListener<BulkPowerState> d = DebounceStateChangeListener.fromMap(
                scheduler::schedule,
                Map.of(
                        BulkPowerState.BPFUNKNOWN, DELAY_MS,
                        BulkPowerState.BPF_CAMERA_OFF, DELAY_MS));
        d.addListener(listener);
        return d;
    }

    /**
     * Polls every 2 ms, up to 5 s.
     */
    private void awaitDeliveries(int n) throws InterruptedException {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(5);
        while (System.nanoTime() < deadline) {
            if (listener.size() >= n) {
                return;
            }
            Thread.sleep(2);
        }
        throw new IllegalStateException("expected " + n + " deliveries, saw " + listener.size());
    }

    @Test
    public void zeroDelayStateIsDeliveredImmediately() throws Exception {
        DebounceStateChangeListener<BulkPowerState> d = debouncedUnknowns();

        d.stateChanged(TS, BulkPowerState.BPF0, BulkPowerState.BPF1);
        awaitDeliveries(1);

        Delivery got = listener.all().get(0);
        assertEquals(BulkPowerState.BPF0, got.oldState);
        assertEquals(BulkPowerState.BPF1, got.newState);
        assertEquals(1, d.getDelivered());
    }

    @Test
    public void delayedStateIsDeliveredAfterItsWindow() throws Exception {
        DebounceStateChangeListener<BulkPowerState> d = debouncedUnknowns();

        // Establish a committed baseline first: a first delivery passes through
        // the arriving oldState, which would otherwise mask the rolling chain.
        d.stateChanged(TS, BulkPowerState.BPF0, BulkPowerState.BPF1);
        awaitDeliveries(1);

        d.stateChanged(TS, BulkPowerState.BPF1, BulkPowerState.BPFUNKNOWN);

        // Nothing after the immediate one yet -- the UNKNOWN is still held.
        assertEquals("must not deliver before the window elapses", 1, listener.size());
        assertFalse(d.isQuiescent());

        awaitDeliveries(2);
        Delivery got = listener.all().get(1);
        assertEquals("oldState chains from the last delivered", BulkPowerState.BPF1, got.oldState);
        assertEquals(BulkPowerState.BPFUNKNOWN, got.newState);
        assertTrue(d.isQuiescent());
        // A delayed state that matures counts as delivered, not as debounced away.
        assertEquals(0, d.getDebouncedAway());
    }

    @Test
    public void supersededBlipIsNeverDelivered() throws Exception {
        DebounceStateChangeListener<BulkPowerState> d = debouncedUnknowns();

        // Immediate state -> committed baseline BPF1.
        d.stateChanged(TS, BulkPowerState.BPF0, BulkPowerState.BPF1);
        awaitDeliveries(1);

        // B goes delayed (arms a timer), then reverts to C inside the window.
        d.stateChanged(TS, BulkPowerState.BPF1, BulkPowerState.BPFUNKNOWN);
        d.stateChanged(TS, BulkPowerState.BPFUNKNOWN, BulkPowerState.BPF2);

        awaitDeliveries(2);
        // 300 ms, well past the window of the superseded timer.
        Thread.sleep(DELAY_MS * 2);   // fully beyond any surviving timer

        List<Delivery> all = listener.all();
        assertEquals("the UNKNOWN blip must never be delivered", 2, all.size());
        assertEquals(BulkPowerState.BPF2, all.get(1).newState);
        // Subtler: B must be dropped *entirely* -- not merely hidden behind a
        // final C delivery. The surviving commit chains past the dropped B from
        // the last delivered state (BPF1), giving BPF1->BPF2, not BPFUNKNOWN->BPF2.
        assertEquals("surviving C chains past the dropped B (A->C, never B->C)", BulkPowerState.BPF1,
                all.get(1).oldState);
        assertEquals("one transient debounced away", 1, d.getDebouncedAway());
    }

    @Test
    public void returnToCommittedStateCancelsThePendingBlip() throws Exception {
        DebounceStateChangeListener<BulkPowerState> d = debouncedUnknowns();

        // Baseline BPF1 committed.
        d.stateChanged(TS, BulkPowerState.BPF0, BulkPowerState.BPF1);
        awaitDeliveries(1);

        d.stateChanged(TS, BulkPowerState.BPF1, BulkPowerState.BPFUNKNOWN); // timer armed
        // Reverts to the *committed* state -- the classic transient blip.
        d.stateChanged(TS, BulkPowerState.BPFUNKNOWN, BulkPowerState.BPF1);

        Thread.sleep(DELAY_MS * 2);

        assertEquals("returning to the committed state delivers nothing new", 1, listener.size());
        assertTrue(d.isQuiescent());
        // The return-to-committed cancel is a debounce-away too, not just the
        // new-target supersede above -- both count the suppressed transient.
        assertEquals(1, d.getDebouncedAway());
    }

    @Test
    public void identicalRepeatDoesNotRestartTheTimer() throws Exception {
        DebounceStateChangeListener<BulkPowerState> d = debouncedUnknowns();

        d.stateChanged(TS, BulkPowerState.BPF0, BulkPowerState.BPF1);
        awaitDeliveries(1);

        // Taken before the first arm. DELAY_MS / 4 is 37 ms in integer arithmetic, so the five
        // identical repeats span about 185 ms.
        long firstArmNanos = System.nanoTime();
        d.stateChanged(TS, BulkPowerState.BPF1, BulkPowerState.BPFUNKNOWN);
        // Hammer the identical target well past one window; if each repeat
        // restarted the timer, the delivery would slip to ~end + DELAY_MS.
        for (int i = 0; i < 5; i++) {
            Thread.sleep(DELAY_MS / 4);
            d.stateChanged(TS, BulkPowerState.BPFUNKNOWN, BulkPowerState.BPFUNKNOWN);
        }

        awaitDeliveries(2);
        long elapsedMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - firstArmNanos);
        assertEquals(2, listener.size());
        assertTrue("timer should fire ~DELAY_MS after first arm, not be restarted "
                + "(was " + elapsedMs + "ms)", elapsedMs < DELAY_MS * 3);
        assertEquals(BulkPowerState.BPFUNKNOWN, listener.all().get(1).newState);
    }

    @Test
    public void delayedCommitCarriesTheArrivalTimestampNotMaturity() throws Exception {
        // A committed state carries the timestamp of the arrival that *armed*
        // its delay, not the time at which the delay matured. Catches an impl
        // that re-captures the timestamp when the timer fires.
        DebounceStateChangeListener<BulkPowerState> d = debouncedUnknowns();
        CCSTimeStamp arrival = CCSTimeStamp.currentTime();

        // First-ever delivery passes through the arriving oldState.
        d.stateChanged(arrival, null, BulkPowerState.BPFUNKNOWN);
        awaitDeliveries(1);

        Delivery got = listener.all().get(0);
        // Checked with assertSame, so an equal but freshly captured timestamp would fail.
        assertSame("delayed commit must carry the arrival timestamp, not the maturity time", arrival, got.ts);
        assertNull("first delivery passes through the arriving oldState (null here)", got.oldState);
        assertEquals(BulkPowerState.BPFUNKNOWN, got.newState);
    }

    @Test
    public void delayIsResolvedAtArrivalNotSnapshotted() throws Exception {
        // The delay function is consulted on every arrival (so runtime
        // configuration changes take effect) rather than snapshotted at
        // construction; a supplier whose answer changes mid-life must be honoured.
        AtomicLong delay = new AtomicLong(0);   // everything immediate to start
        DebounceStateChangeListener<BulkPowerState> d = new DebounceStateChangeListener<>(
                scheduler::schedule, s -> delay.get());
        d.addListener(listener);

        d.stateChanged(TS, BulkPowerState.BPF0, BulkPowerState.BPF1);   // 0ms -> immediate
        awaitDeliveries(1);

        delay.set(DELAY_MS);    // reconfigure while live
        d.stateChanged(TS, BulkPowerState.BPF1, BulkPowerState.BPF2);   // now delayed

        assertFalse("the new delay must be seen on the next arrival", d.isQuiescent());
        assertEquals(1, listener.size());
        awaitDeliveries(2);
    }

    @Test
    public void closeMakesStateChangedANoOpAndCancelsPending() throws Exception {
        DebounceStateChangeListener<BulkPowerState> d = debouncedUnknowns();

        // No baseline has been delivered yet, so this first arrival is held by its 150 ms window.
        d.stateChanged(TS, BulkPowerState.BPF0, BulkPowerState.BPFUNKNOWN); // delayed, timer armed
        assertFalse(d.isQuiescent());

        d.close();
        // Quiescent right after close() means the armed timer was cancelled, not merely left to
        // run.
        assertTrue("close cancels the pending transition", d.isQuiescent());

        // Closed, so this arrival is a no-op.
        d.stateChanged(TS, BulkPowerState.BPFUNKNOWN, BulkPowerState.BPF2);
        // Waits past the point where the cancelled timer would have fired.
        Thread.sleep(DELAY_MS * 2);

        assertEquals("nothing may be delivered after close", 0, listener.size());
    }

    @Test
    public void closeIsIdempotent() {
        DebounceStateChangeListener<BulkPowerState> d = debouncedUnknowns();
        d.close();
        d.close();
        assertTrue(d.isQuiescent());
    }
}
