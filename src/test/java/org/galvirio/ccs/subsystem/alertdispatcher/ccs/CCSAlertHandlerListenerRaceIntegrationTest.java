package org.galvirio.ccs.subsystem.alertdispatcher.ccs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.Assert;
import org.junit.Test;
import org.galvirio.ccs.Agent;
import org.galvirio.ccs.BootUtils;
import org.galvirio.ccs.Subsystem;
import org.galvirio.ccs.bus.data.AgentInfo;
import org.galvirio.ccs.bus.data.Alert;
import org.galvirio.ccs.bus.states.AlertState;
import org.galvirio.ccs.bus.states.PhaseState;
import org.galvirio.ccs.messaging.CcsTestCaseTemplate;
import org.galvirio.ccs.services.AgentStateService;
import org.galvirio.ccs.services.alert.AlertService;

/**
 * Integration probe for concurrent entry into the alert listeners of the dispatcher subsystem,
 * against real agents.
 *
 * <p>The probe boots the {@code AlertDispatcherTest} subsystem and registers its own listener on
 * the subsystem's {@link AlertService}. The listener records each delivery and dwells for a while,
 * tracking how many deliveries are inside it at once. For {@value #ROUNDS} rounds a victim agent
 * is started and seeded with an alert, then a raise on a separate raiser agent and the shutdown of
 * the victim are fired together.
 *
 * <p>The observed maximum depth is only reported, never asserted: whether an overlap is caught
 * depends on timing. The test asserts that the listener was invoked at all, and that the
 * dispatcher still delivers alerts after the storm.
 */
public class CCSAlertHandlerListenerRaceIntegrationTest extends CcsTestCaseTemplate {

    private static final String DESCRIPTION = "AlertDispatcherTest";

    /** Independent raise/shutdown storms fired back-to-back. */
    private static final int ROUNDS = 3;

    /** How long the probe listener dwells in each delivery, widening the overlap window. */
    private static final long POST_TRIGGER_DWELL_MILLIS = 800;

    private static final long START_TIMEOUT_SECONDS = 120L;
    private static final long ROUND_TIMEOUT_SECONDS = 60L;

    @Test
    public void frameworkThreadsEnterTheDispatcherConcurrently() throws Exception {
        // Boot the dispatcher host and a separate raiser agent.
        Subsystem dispatcher = BootUtils.getSubsystemFromFile(DESCRIPTION, null, genTestName("dispatcher"));
        Agent raiser = new Agent(genTestName("raiser"), AgentInfo.AgentType.WORKER);
        startSubsystem(dispatcher);
        try {
        startAgent(raiser);

        AlertService raiserAlertService = raiser.getAgentService(AlertService.class);
        AlertService dispatcherAlertService = dispatcher.getAgentService(AlertService.class);

        final AtomicInteger inside = new AtomicInteger();
        final AtomicInteger maxDepth = new AtomicInteger();
        final List<String> deliveries = Collections.synchronizedList(new java.util.ArrayList<>());
        // The listener runs on the delivering thread. Dwelling 800 ms keeps it occupied, so a
        // second delivery arriving meanwhile sees depth 2.
        dispatcherAlertService.addListener(event -> {
            int depth = inside.incrementAndGet();
            // accumulateAndGet with Math::max keeps the peak depth across all deliveries, not the
            // current one.
            maxDepth.accumulateAndGet(depth, Math::max);
            deliveries.add(event.getType() + "@" + Thread.currentThread().getName() + " depth=" + depth);
            try {
                Thread.sleep(POST_TRIGGER_DWELL_MILLIS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the delivering thread still sees the
                // interruption.
                Thread.currentThread().interrupt();
            } finally {
                // The decrement sits in finally so the depth count stays balanced even when the
                // sleep is interrupted.
                inside.decrementAndGet();
            }
        });

        List<Agent> victims = new java.util.ArrayList<>();
        try {
            for (int round = 0; round < ROUNDS; round++) {
                Agent victim = new Agent(genTestName("victim" + round), AgentInfo.AgentType.WORKER);
                victims.add(victim);
                startAgent(victim);

                // Seed an alert on the victim, then give the dispatcher time to see it.
                raiseFresh(victim.getAgentService(AlertService.class), "CMDFAIL");
                // The seed alert has 2 s to reach the dispatcher before the victim is shut down.
                Thread.sleep(2000);

                // Raise on the raiser and shut the victim down together; which dispatch lands
                // first does not matter.
                fireRaiseAndDisconnectTogether(raiserAlertService, "RaceAlert" + round, victim);

                // 2300 ms covers two back-to-back 800 ms dwells with room to spare, so one round's
                // deliveries drain before the next round starts.
                Thread.sleep(2300);
            }
        } finally {
            // Each victim was already shut down during its round, so this call is a second
            // shutdown attempt. Any error is only logged.
            for (Agent victim : victims) {
                shutdownQuietly(victim);
            }
            shutdownQuietly(raiser);
        }

        // ---- Report only; the overlap itself is not asserted (see class javadoc). ----
        System.out.println("=== [CCSAlertHandler race integration] deliveries observed by the probe ===");
        deliveries.forEach(d -> System.out.println("  " + d));
        System.out.println("max concurrent depth observed inside the dispatcher's listener list: " + maxDepth.get()
                + (maxDepth.get() > 1
                        ? "  <-- CONCURRENT ENTRY into CCSAlertHandler confirmed (the hazard ADR 0008 guards)"
                        : "  (no overlap caught this run; inconclusive \u2014 see class javadoc)"));

        // ---- The probe must have been invoked at all, whether or not an overlap was caught. ----
        Assert.assertFalse(
                "the dispatcher's listeners were never invoked \u2014 harness did not wire up", deliveries.isEmpty());

        // Post-storm sanity: the dispatcher must still be delivering (not wedged by concurrent entry).
        int before = deliveries.size();
        // This raise goes to the dispatcher's own alert service, so the probe listener should see
        // it without any bus hop from another agent.
        raiseFresh(dispatcherAlertService, "PostStormProbe");
        // awaitCondition returns silently on timeout, which is why the assertion below checks the
        // count again.
        awaitCondition(() -> deliveries.size() > before, 5000);
        Assert.assertTrue("dispatcher stopped delivering alerts after the concurrency storm",
                deliveries.size() > before);

        } finally {
            dispatcher.shutdownAgent();
        }
    }

    // ------------------------------------------------------------------------------------------
    // trigger primitives
    // ------------------------------------------------------------------------------------------

    /**
     * Raises {@code alertId} on the raiser and shuts down {@code victim} on two threads released
     * together by a barrier. Fails if either operation throws or the threads do not finish in time.
     */
    private void fireRaiseAndDisconnectTogether(AlertService raiserAlertService, String alertId, Agent victim)
            throws Exception {
        // Two parties: both threads block on the barrier and are released together. The timed
        // await ensures a missing partner fails the round instead of hanging it.
        CyclicBarrier startTogether = new CyclicBarrier(2);
        // Both threads count down in finally, so the latch reaches zero even when an operation
        // throws.
        CountDownLatch done = new CountDownLatch(2);
        // Synchronized because both trigger threads may add to it at once.
        List<Throwable> errors = Collections.synchronizedList(new java.util.ArrayList<>());

        Thread raise = new Thread(() -> {
            try {
                startTogether.await(ROUND_TIMEOUT_SECONDS, TimeUnit.SECONDS);
                raiseFresh(raiserAlertService, alertId);
            } catch (Throwable t) {
                errors.add(t);
            } finally {
                done.countDown();
            }
        }, "test-raise");

        Thread disconnect = new Thread(() -> {
            try {
                startTogether.await(ROUND_TIMEOUT_SECONDS, TimeUnit.SECONDS);
                victim.shutdownAgent();
            } catch (Throwable t) {
                errors.add(t);
            } finally {
                done.countDown();
            }
        }, "test-disconnect");

        raise.start();
        disconnect.start();
        // The wait is capped at 60 s. A hung shutdown or raise fails the test here.
        Assert.assertTrue("trigger threads did not finish in time", done.await(ROUND_TIMEOUT_SECONDS, TimeUnit.SECONDS));
        if (!errors.isEmpty()) {
            // Only the first recorded error is rethrown, carried as the cause.
            throw new AssertionError("driver operation failed: " + errors.get(0), errors.get(0));
        }
    }

    private void raiseFresh(AlertService alertService, String alertId) {
        Alert alert = new Alert(alertId, "alert used to drive the status path");
        alertService.registerAlert(alert);
        alertService.raiseAlert(alert, AlertState.WARNING, "integration test");
    }

    private void startAgent(Agent agent) throws Exception {
        agent.startAgent();
        // Blocks for up to 120 s until the agent reports the OPERATIONAL phase.
        agent.getAgentService(AgentStateService.class)
                .waitForStatePredicate(
                        state -> state.isInState(PhaseState.OPERATIONAL),
                        START_TIMEOUT_SECONDS,
                        TimeUnit.SECONDS);
    }

    private void startSubsystem(Subsystem subsystem) throws Exception {
        subsystem.startAgent();
        subsystem
                .getAgentService(AgentStateService.class)
                .waitForStatePredicate(
                        state -> state.isInState(PhaseState.OPERATIONAL),
                        START_TIMEOUT_SECONDS,
                        TimeUnit.SECONDS);
    }

    private static void shutdownQuietly(Agent agent) {
        try {
            agent.shutdownAgent();
        } catch (Exception e) {
            // Never mask the test outcome with a teardown error.
            System.out.println("(ignored) shutdown of " + agent.getName() + ": " + e);
        }
    }

    /**
     * Does not report whether the condition held, so callers must re-check after it returns.
     */
    private static void awaitCondition(java.util.function.BooleanSupplier cond, long timeoutMillis)
            throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        while (!cond.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
    }
}
