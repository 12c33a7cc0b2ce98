package org.galvirio.ccs.subsystem.common.states;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.galvirio.ccs.utilities.taitime.CCSTimeStamp;

/**
 * Exercises the coalescing gate. Only one delivery is in flight at a time. Arrivals during a
 * delivery collapse to the latest one, and each delivered oldState chains from the last delivered
 * state rather than from the arrival.
 */
public class CoalescingStateChangeListenerTest {

    private static final CCSTimeStamp TS = CCSTimeStamp.currentTime();

    private ExecutorService executor;
    private CoalescingStateChangeListener<BulkPowerState> gate;
    private ControllableListener listener;

    @Before
    public void setUp() {
        // Single worker thread. Results are read only after isQuiescent() reports that no delivery
        // is in flight or pending.
        executor = Executors.newSingleThreadExecutor();
        gate = new CoalescingStateChangeListener<>(executor);
        listener = new ControllableListener();
        gate.addListener(listener);
    }

    @After
    public void tearDown() {
        executor.shutdownNow();
    }

    /**
     * Polls every 2 ms, up to 10 s. Waiting for quiescence rather than sleeping means every
     * coalesced delivery has completed before the assertions run.
     */
    private void awaitQuiescent() throws InterruptedException {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (System.nanoTime() < deadline) {
            if (gate.isQuiescent()) {
                return;
            }
            Thread.sleep(2);
        }
        throw new IllegalStateException("gate never went quiescent");
    }

    @Test
    public void singleChangeWhenIdleIsDelivered() throws Exception {
        gate.stateChanged(TS, BulkPowerState.BPF0, BulkPowerState.BPF1);
        awaitQuiescent();

        assertEquals(List.of(new Delivery(BulkPowerState.BPF0, BulkPowerState.BPF1)),
                listener.delivered());
    }

    @Test
    public void burstDuringOneDeliveryCollapsesToTheLastArrival() throws Exception {
        CountDownLatch inFlight = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        listener.entered = inFlight;
        listener.release = release;

        gate.stateChanged(TS, BulkPowerState.BPF0, BulkPowerState.BPF1);
        // Deterministically wait for the first delivery to be in flight before
        // generating the burst (no fixed sleep -> no flake).
        assertTrue("first delivery should have started",
                inFlight.await(5, TimeUnit.SECONDS));

        // All of these arrive while the first delivery holds the slot, so they
        // coalesce; the intermediate (BPF1->BPF2, BPF2->BPF3) never reach the
        // listener, and the delivered oldState chains from the last *delivered*
        // state (BPF1), not from BPF2 (squashed-out history is never relayed).
        gate.stateChanged(TS, BulkPowerState.BPF1, BulkPowerState.BPF2);
        gate.stateChanged(TS, BulkPowerState.BPF2, BulkPowerState.BPF3);
        gate.stateChanged(TS, BulkPowerState.BPF3, BulkPowerState.BPF5);

        // Cleared before the countdown so the coalesced delivery that follows records its change
        // without touching a latch.
        listener.release = null;                  // let delivery #1 finish
        release.countDown();
        awaitQuiescent();

        assertEquals("intermediates dropped; coalesced old state is the last delivered (BPF1)",
                List.of(
                        new Delivery(BulkPowerState.BPF0, BulkPowerState.BPF1),
                        new Delivery(BulkPowerState.BPF1, BulkPowerState.BPF5)),
                listener.delivered());
        assertEquals(2, gate.getDelivered());
        // Every arrival is counted, including the two that were squashed: four received, two
        // delivered.
        assertEquals("four events, two delivered", 4, gate.getEventsReceived());
    }

    @Test
    public void deliveriesNeverOverlapUnderSustainedArrivals() throws Exception {
        // Hammer the gate from the caller thread; the listener must observe
        // mutually exclusive delivery regardless of interleaving.
        BulkPowerState[] values = BulkPowerState.values();
        // Cycles through every enum constant 200 times, so arrivals keep landing while deliveries
        // are still running.
        BulkPowerState prev = BulkPowerState.BPF0;
        for (int i = 0; i < 200; i++) {
            BulkPowerState next = values[i % values.length];
            gate.stateChanged(TS, prev, next);
            prev = next;
        }
        awaitQuiescent();

        // The counter is raised on entry and lowered in finally. A peak of 1 means no delivery
        // ever overlapped another.
        assertEquals("mutual exclusion violated", 1, listener.maxConcurrent);
        // The final delivered state must be the last one arrived.
        List<Delivery> d = listener.delivered();
        // Only the last delivery is pinned. Intermediate deliveries may have been coalesced away
        // in any pattern.
        assertEquals(prev, d.get(d.size() - 1).newState);
    }

    @Test
    public void coalescedOldStateChainsFromTheLastDelivered() throws Exception {
        CountDownLatch inFlight = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        listener.entered = inFlight;
        listener.release = release;

        gate.stateChanged(TS, BulkPowerState.BPF0, BulkPowerState.BPF1);
        assertTrue(inFlight.await(5, TimeUnit.SECONDS));
        gate.stateChanged(TS, BulkPowerState.BPF1, BulkPowerState.BPF2);
        gate.stateChanged(TS, BulkPowerState.BPF2, BulkPowerState.BPF3);
        listener.release = null;
        release.countDown();
        awaitQuiescent();

        assertEquals(List.of(
                new Delivery(BulkPowerState.BPF0, BulkPowerState.BPF1),
                new Delivery(BulkPowerState.BPF1, BulkPowerState.BPF3)),
                listener.delivered());
    }

    @Test
    public void aThrowingListenerDoesNotWedgeTheGateOrStarvePeers() throws Exception {
        // A listener that throws is absorbed by the fan-out, so the gate always
        // reaches quiescence and the surviving peer still receives the change --
        // one bad listener must not stop state propagation to the others.
        StateChangeListener<BulkPowerState> boom =
                (ts, oldState, newState) -> { throw new RuntimeException("listener blew up"); };
        // A separate gate so the throwing listener never joins the shared fixture. It still runs
        // on the same executor.
        CoalescingStateChangeListener<BulkPowerState> g =
                new CoalescingStateChangeListener<>(executor);
        ControllableListener good = new ControllableListener();
        // The throwing listener is added first, so good receives anything only if fan-out
        // continues past the exception.
        g.addListener(boom);
        g.addListener(good);

        g.stateChanged(TS, BulkPowerState.BPF0, BulkPowerState.BPF1);
        g.stateChanged(TS, BulkPowerState.BPF1, BulkPowerState.BPF2);

        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (System.nanoTime() < deadline && !g.isQuiescent()) {
            Thread.sleep(2);
        }
        assertTrue("a throwing listener must not wedge the gate", g.isQuiescent());
        // Checks for at least one delivery rather than an exact count, because the second arrival
        // may coalesce into the first.
        assertFalse("the surviving listener must still receive deliveries", good.delivered().isEmpty());
    }

    @Test
    public void rejectedDispatchClearsTheClaimAndDoesNotWedgeTheGate() throws Exception {
        // If the executor rejects the dispatch (here: already shut down), the
        // inFlight claim must be rolled back, not leaked -- otherwise every future
        // stateChanged() would see inFlight==true and the gate would die.
        ExecutorService shutDown = Executors.newSingleThreadExecutor();
        // Shut down before use, so the gate's first dispatch is rejected synchronously inside
        // stateChanged().
        shutDown.shutdownNow();

        CoalescingStateChangeListener<BulkPowerState> g =
                new CoalescingStateChangeListener<>(shutDown);
        g.addListener(listener);

        try {
            g.stateChanged(TS, BulkPowerState.BPF0, BulkPowerState.BPF1);
            fail("a shut-down executor should reject the delivery");
        } catch (RejectedExecutionException expected) {
            // propagated to the caller
        }
        // Quiescent after the rejection means the claim was released and later arrivals can still
        // dispatch.
        assertTrue("a rejected dispatch must not leak the inFlight claim", g.isQuiescent());
        assertNull("nothing should have been delivered", g.getLastDeliveredState());
    }

    @Test
    public void stateChangedIsANoOpAfterClose() throws Exception {
        gate.stateChanged(TS, BulkPowerState.BPF0, BulkPowerState.BPF1);
        awaitQuiescent();
        assertEquals(1, listener.delivered().size());

        gate.close();
        gate.stateChanged(TS, BulkPowerState.BPF1, BulkPowerState.BPF2);

        // Closed: no claim, no dispatch, and the delivery count stays frozen.
        assertTrue("a closed gate must stay quiescent", gate.isQuiescent());
        assertEquals("no delivery after close", 1, listener.delivered().size());
        // The state delivered before close() is kept; the arrival after close() does not move it.
        assertEquals("close() is a no-op, not a dispatch",
                BulkPowerState.BPF1, gate.getLastDeliveredState());
        assertEquals(2, gate.getEventsReceived());     // counted...
        assertEquals(1, gate.getDelivered());          // ...but not delivered
    }

    @Test
    public void closeIsIdempotent() {
        gate.close();
        gate.close();
        assertTrue(gate.isQuiescent());
    }

    /**
     * Compares enum constants by identity. hashCode tolerates null because the first delivery can
     * carry a null oldState.
     */
    private static final class Delivery {
        final BulkPowerState oldState;
        final BulkPowerState newState;

        Delivery(BulkPowerState oldState, BulkPowerState newState) {
            this.oldState = oldState;
            this.newState = newState;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Delivery)) {
                return false;
            }
            Delivery d = (Delivery) o;
            return oldState == d.oldState && newState == d.newState;
        }

        @Override
        public int hashCode() {
            return (oldState == null ? 0 : oldState.hashCode()) * 31
                    + (newState == null ? 0 : newState.hashCode());
        }

        @Override
        public String toString() {
            return oldState + "->" + newState;
        }
    }

    /**
     * Records deliveries and can hold a delivery at a barrier, so a test can fill
     * the slot deterministically and then release it. {@link #concurrent} /
     * {@link #maxConcurrent} observe overlap for the mutual-exclusion assertion.
     */
    private static final class ControllableListener implements StateChangeListener<BulkPowerState> {

        private final List<Delivery> deliveries = Collections.synchronizedList(new ArrayList<>());
        private final AtomicInteger concurrent = new AtomicInteger();
        private volatile int maxConcurrent;
        /**
         * Volatile so a test-thread change to either latch is seen by the delivering thread.
         */
        private volatile CountDownLatch release;
        private volatile CountDownLatch entered;

        @Override
        public void stateChanged(CCSTimeStamp ts, BulkPowerState oldState, BulkPowerState newState) {
            int now = concurrent.incrementAndGet();
            if (now > maxConcurrent) {
                maxConcurrent = now;
            }
            try {
                // Read into a local once so a concurrent reset to null between the check and the
                // use cannot throw.
                CountDownLatch e = entered;
                if (e != null) {
                    e.countDown();
                }
                CountDownLatch r = release;
                // Bounded wait, so a release that never comes fails the delivery instead of
                // hanging the suite.
                if (r != null && !r.await(10, TimeUnit.SECONDS)) {
                    throw new IllegalStateException("delivery was never released");
                }
                deliveries.add(new Delivery(oldState, newState));
            } catch (InterruptedException ie) {
                // Restores the interrupt flag. An interrupted delivery is not recorded.
                Thread.currentThread().interrupt();
            } finally {
                concurrent.decrementAndGet();
            }
        }

        List<Delivery> delivered() {
            // Copying a synchronizedList iterates it, which requires holding the list's own lock.
            synchronized (deliveries) {
                return new ArrayList<>(deliveries);
            }
        }
    }
}
