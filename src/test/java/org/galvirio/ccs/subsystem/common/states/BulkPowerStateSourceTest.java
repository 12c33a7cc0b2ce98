/*
 * Tests BulkPowerStateSource through a live pipeline: a single-thread scheduler times the debounce
 * windows, and a separate single-thread executor hands each commit to a listener that records the
 * new state. Numbered states are expected to arrive at once, while BPFUNKNOWN is held for DELAY_MS
 * and dropped if a later state replaces it within that window. Each test feeds states or calls
 * start(), polls the shared delivered list until it reaches a count, and sleeps past the window
 * wherever it must show that nothing more arrives.
 */
package org.galvirio.ccs.subsystem.common.states;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.galvirio.ccs.utilities.taitime.CCSTimeStamp;

public class BulkPowerStateSourceTest {

    private static final CCSTimeStamp TS = CCSTimeStamp.currentTime();
    /**
     * Used as both the UNKNOWN and the camera-off window; the tests sleep for twice this so that
     * any armed timer has already fired or been cancelled.
     */
    private static final long DELAY_MS = 120;

    private ScheduledExecutorService scheduler;
    private ExecutorService delivery;
    /**
     * Synchronized because the delivery thread appends to it while the test thread reads its size
     * and copies it.
     */
    private final List<BulkPowerState> delivered = Collections.synchronizedList(new ArrayList<>());
    private BulkPowerStateSource source;

    @Before
    public void setUp() {
        scheduler = Executors.newSingleThreadScheduledExecutor();
        delivery = Executors.newSingleThreadExecutor();
        source = new BulkPowerStateSource();
        source.setBpfUnknownDelayMs(DELAY_MS);
        source.setBpfCameraOffDelayMs(DELAY_MS);
        source.initPipeline(scheduler::schedule, delivery);
        // Registered before start() because registration closes once start() runs, as
        // addListenerAfterStartIsRejected shows.
        source.addListener((ts, oldState, newState) -> delivered.add(newState));
    }

    @After
    public void tearDown() {
        source.closePipeline();
        scheduler.shutdownNow();
    }

    /**
     * Polls every 2 ms for up to 5 s and returns once the list holds at least n entries, so any
     * extra delivery is caught only by a later exact-list assertion.
     */
    private void awaitDelivered(int n) throws InterruptedException {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(5);
        while (System.nanoTime() < deadline) {
            if (delivered.size() >= n) {
                return;
            }
            Thread.sleep(2);
        }
        throw new IllegalStateException("expected " + n + " deliveries, saw " + delivered.size());
    }

    @Test
    public void numberedStateIsDeliveredImmediately() throws Exception {
        source.feed(TS, null, BulkPowerState.BPF0);
        awaitDelivered(1);
        assertEquals(BulkPowerState.BPF0, delivered.get(0));
        assertEquals(BulkPowerState.BPF0, source.getCommittedState());
    }

    @Test
    public void unknownIsDebouncedAndDeliveredAfterItsWindow() throws Exception {
        source.feed(TS, null, BulkPowerState.BPFUNKNOWN);
        // Checked right after feed(), well inside the 120 ms window, so nothing has been committed
        // yet.
        assertNull("must not deliver before the debounce window", source.getCommittedState());
        awaitDelivered(1);
        assertEquals(BulkPowerState.BPFUNKNOWN, delivered.get(0));
    }

    @Test
    public void transientUnknownBlipIsNeverDelivered() throws Exception {
        source.feed(TS, null, BulkPowerState.BPF0);                    // commit BPF0
        awaitDelivered(1);
        source.feed(TS, BulkPowerState.BPF0, BulkPowerState.BPFUNKNOWN); // arms timer
        source.feed(TS, BulkPowerState.BPFUNKNOWN, BulkPowerState.BPF1); // supersedes; BPF1 immediate
        awaitDelivered(2);
        // After 240 ms, any UNKNOWN timer that survived would have delivered, so the exact
        // two-element list shows it was cancelled.
        Thread.sleep(DELAY_MS * 2);                                    // UNKNOWN timer dead
        assertEquals("only BPF0 then BPF1; the UNKNOWN blip is dropped",
                List.of(BulkPowerState.BPF0, BulkPowerState.BPF1), new ArrayList<>(delivered));
    }

    @Test
    public void coldStartSynthesizesUnknownWhenNothingCommitted() throws Exception {
        // With nothing fed, start() alone must lead to an UNKNOWN delivered once the window ends.
        source.start();                                                // nothing fed
        awaitDelivered(1);
        assertEquals(BulkPowerState.BPFUNKNOWN, delivered.get(0));
    }

    @Test
    public void coldStartIsSupersededByARealStateWithinTheWindow() throws Exception {
        source.start();                                                // UNKNOWN pending
        // Fed inside the cold-start window, so BPF3 is delivered at once and the pending UNKNOWN
        // must never follow.
        source.feed(TS, null, BulkPowerState.BPF3);                    // real state cancels it
        awaitDelivered(1);
        Thread.sleep(DELAY_MS * 2);
        assertEquals("the real state supersedes the cold-start UNKNOWN",
                List.of(BulkPowerState.BPF3), new ArrayList<>(delivered));
    }

    @Test
    public void addListenerAfterStartIsRejected() {
        source.start();
        try {
            source.addListener((ts, oldState, newState) -> { });
            fail("registration window should be closed after start()");
        } catch (IllegalStateException expected) {
            // ok
        }
    }

    @Test
    public void shutdownStopsDelivery() throws Exception {
        source.feed(TS, null, BulkPowerState.BPF0);
        awaitDelivered(1);
        source.closePipeline();
        int before = delivered.size();
        // Fed after closePipeline(); waiting one full window gives any delayed delivery time to
        // show up before the count is compared.
        source.feed(TS, BulkPowerState.BPF0, BulkPowerState.BPF1);
        Thread.sleep(DELAY_MS);
        assertEquals("nothing delivered after shutdown", before, delivered.size());
    }
}
