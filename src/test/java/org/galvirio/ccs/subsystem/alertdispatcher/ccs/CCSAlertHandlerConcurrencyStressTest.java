package org.galvirio.ccs.subsystem.alertdispatcher.ccs;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.TimeUnit;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.galvirio.ccs.RaisedAlertBookkeeper;
import org.galvirio.ccs.bus.data.Alert;
import org.galvirio.ccs.bus.data.RaisedAlertSummary;
import org.galvirio.ccs.bus.states.AlertState;
import org.galvirio.ccs.messaging.DestinationsException;
import org.galvirio.ccs.services.alert.AlertEvent;
import org.galvirio.ccs.subsystem.alertdispatcher.AlertNotification;
import org.galvirio.ccs.subsystem.alertdispatcher.DispatchContext;
import org.galvirio.ccs.subsystem.alertdispatcher.DispatchHarnessBase;
import org.galvirio.ccs.utilities.taitime.CCSTimeStamp;

/**
 * Concurrency stress test for {@link CCSAlertHandler} group state.
 *
 * <p>Many threads, released together by one {@link CyclicBarrier}, drive
 * {@code onAlert}, the acknowledge feedback methods and {@code handleAlert}
 * against a single shared handler resolved from the booted subsystem tree.
 * Every worker {@link Throwable} is captured and reported in a single
 * {@code fail()}, and a worker that does not finish in time is reported as a
 * possible deadlock. Afterwards the two private registries
 * ({@code groupAlertsByUniqueIdMap} / {@code subsystemAlertIdToUniqueIdMap})
 * are read reflectively and checked for mutual consistency, and a checkpoint
 * raise verifies that the group notification is still tracked with the
 * expected identity.</p>
 *
 * <ol>
 *   <li>{@link #concurrentFirstArrivalsOfOneGroupStayConsistent} &mdash; many threads
 *       raise distinct alerts that all map to the same group; no member and no
 *       distinct {@code Subsystem} tag value may be lost.</li>
 *   <li>{@link #concurrentMixedOperationsStayConsistent} &mdash; every thread loops
 *       over a random mix of raise / update / clear / disconnect events and
 *       acknowledge / un-acknowledge calls against the same group.</li>
 * </ol>
 */
public class CCSAlertHandlerConcurrencyStressTest extends DispatchHarnessBase {

    /** The single static group every stress raise maps to (fixed identity tag value). */
    private static final String GROUP_ID = "command_failure";
    /** The alert id of every stress alert. */
    private static final String ALERT_ID = "CMDFAIL";

    /**
     * Also the number of barrier parties. Every one of these threads must reach await, or the
     * others time out.
     */
    private static final int THREADS = 8;
    /** Operations per worker in the mixed scenario. */
    private static final int ITERATIONS = 400;
    /** Distinct subsystem members the mixed scenario cycles through. */
    private static final int MEMBERS = 6;

    private CCSAlertHandler handler;

    @Before
    public void resolveHandler() {
        List<CCSAlertHandler> handlers = subsystem.getComponentLookup()
                .listDescendants(subsystem.getComponentLookup().getTopComponentNode(), CCSAlertHandler.class);
        Assert.assertTrue("expected exactly one CCSAlertHandler in the booted tree, found " + handlers.size(),
                handlers.size() == 1);
        handler = handlers.get(0);
    }

    /**
     * Scenario 1: threads race a burst of raise events from distinct sources, all
     * mapping to the <em>same</em> group, so every call contends on the group's
     * first-appearance registry writes.
     *
     * <p>After all workers join, the group's actual state is inspected: it must
     * hold at least one member per raise and at least one distinct
     * {@code Subsystem} tag value per raise, and both registries must agree.</p>
     */
    @Test
    public void concurrentFirstArrivalsOfOneGroupStayConsistent() throws Exception {
        final int membersPerThread = 40;
        // 8 threads x 40 raises = 320 distinct sources.
        final int expectedMembers   = THREADS * membersPerThread;       // 320
        runStorm((t, rnd) -> {
            for (int i = 0; i < membersPerThread; i++) {
                // The source combines the thread index and iteration, so no two raises share a
                // member and each should add one.
                handler.onAlert(raisedEvent("firstArrival-" + t + "-" + i));  // every call: SAME group
            }
        });

        // One checkpoint raise so the final group alert is dispatched and tracked,
        // then require the group is coherent in BOTH registries.
        assertGroupCoherentAfterCheckpoint();
        assertMapsConsistent();

        // Every raise must still be a member of the group.
        GroupAlert group = groupAlertsByUniqueIdMap().get(GROUP_ID);
        Assert.assertNotNull("the one command_failure group must exist", group);
        int members = group.getSubsystemAlerts().size();
        // The check uses >= because the checkpoint raise adds one more member, giving 321 when
        // nothing is lost.
        Assert.assertTrue("expected at least " + expectedMembers + " members in the group after the create storm, found "
                + members + " (a torn compound create lost members)", members >= expectedMembers);

        // Every raise came from a distinct source, so no distinct Subsystem tag value may be lost.
        Set<String> subsystemTagValues = group.getTagValues("Subsystem");
        Assert.assertNotNull("the Subsystem tag must be present", subsystemTagValues);
        Assert.assertTrue("expected at least " + expectedMembers + " distinct Subsystem tag values, found "
                + subsystemTagValues.size() + " (a concurrent HashSet.add lost tag values)",
                subsystemTagValues.size() >= expectedMembers);
    }

    /**
     * Scenario 2: every thread loops over a random mix of raise / update / clear /
     * disconnect events, the two acknowledge feedback methods and external
     * acknowledge calls against one group, so the group is repeatedly built up
     * and torn down from many threads at once.
     */
    @Test
    public void concurrentMixedOperationsStayConsistent() throws Exception {
        // Seed every member so prune/re-raise cycles always have something to act on.
        for (int m = 0; m < MEMBERS; m++) {
            // Seeds all six members, so clear, disconnect and ack operations have existing members
            // to act on from the first iteration.
            handler.onAlert(raisedEvent(member(m)));
        }

        runStorm((t, rnd) -> {
            for (int i = 0; i < ITERATIONS; i++) {
                driveOneMixedOperation(rnd, i);
            }
        });

        // One checkpoint raise so the final group alert is dispatched and tracked,
        // then require the group and both registries to be coherent.
        assertGroupCoherentAfterCheckpoint();
        assertMapsConsistent();
    }

    /**
     * Gates {@link #THREADS} workers on one {@link CyclicBarrier} so they all start
     * the loop body together, joins them with a generous timeout, and reports every
     * captured worker {@link Throwable} in a single {@code fail()}.
     */
    private void runStorm(StormBody body) throws Exception {
        // If any worker never arrives, the others' await fails after 30 s, and the resulting
        // exceptions are collected as failures.
        CyclicBarrier startTogether = new CyclicBarrier(THREADS);
        // Workers may add failures concurrently, so the list must be synchronized.
        List<Throwable> failures = Collections.synchronizedList(new ArrayList<Throwable>());
        List<Thread> workers = new ArrayList<>();
        for (int t = 0; t < THREADS; t++) {
            final int threadIndex = t;
            Thread worker = new Thread(() -> {
                // A fixed seed per thread (7, 38, 69, ...) makes each thread's operation sequence
                // repeatable. The interleaving between threads still varies from run to run.
                Random rnd = new Random(threadIndex * 31L + 7L);
                try {
                    // Each worker parks here and they all release at once into body.run, so the bursts
                    // overlap as much as possible.
                    startTogether.await(30, TimeUnit.SECONDS);
                    body.run(threadIndex, rnd);
                } catch (Throwable th) {
                    failures.add(th);
                }
            }, "ccs-stress-" + t);
            workers.add(worker);
            worker.start();
        }

        for (Thread worker : workers) {
            // join returns after 60 s even if the thread is still running; the next assertion
            // turns that into a failure. The joins run one after another, so the worst case is 8 x
            // 60 s.
            worker.join(TimeUnit.SECONDS.toMillis(60));
            // a worker still alive after the join timeout points to a deadlock
            Assert.assertTrue("worker " + worker.getName() + " did not finish (possible deadlock)",
                    !worker.isAlive());
        }

        // Checked only after every worker has been joined, so the count covers all threads.
        if (!failures.isEmpty()) {
            Throwable first = failures.get(0);
            Assert.fail("CCSAlertHandler threw under concurrent access" + " (" + failures.size()
                    + " thread failure(s)); first: " + first + " \u2014 see cause. Gross breakage of the "
                    + "group-state locking (ADR 0008): a compound read-modify was torn (half-built "
                    + "group, CME, or NPE).");
        }
    }

    /** One random mixed operation against the single shared group from the calling thread. */
    private void driveOneMixedOperation(Random rnd, int iteration) {
        // The member comes from the iteration index, not from rnd. Threads at the same index
        // therefore hit the same member, which raises contention; rnd only picks the operation.
        String source = member(iteration % MEMBERS);
        // nextInt(7) yields 0-6, so each of the seven operations has a 1/7 chance, and default
        // covers 6.
        switch (rnd.nextInt(7)) {
            case 0: // raise
                handler.onAlert(raisedEvent(source));
                break;
            case 1: // update (ALERT_UPDATE)
                handler.onAlert(updateEvent(source));
                break;
            case 2: // clear
                handler.onAlert(clearedEvent(source));
                break;
            case 3: // agent disconnection
                handler.onAlert(disconnectEvent(source));
                break;
            case 4: // external acknowledge of the group
                externalAck();
                break;
            case 5: // acknowledge feedback: alertAcknowledged
                // WARNING matches the state that summaryFor raises the alert with.
                handler.alertAcknowledged(source, cmdFailAlert(), AlertState.WARNING, "operator", "ack");
                break;
            default: // acknowledge feedback: alertUnAcknowledged
                handler.alertUnAcknowledged(source, cmdFailAlert());
                break;
        }
    }

    private void externalAck() {
        try {
            // The old notification is unacknowledged and the new one acknowledged, which makes
            // this an acknowledgement transition for the group.
            handler.handleAlert(groupNotif(false), groupNotif(true), new DispatchContext());
        } catch (DestinationsException e) {
            // Acceptable: publishing may fail; consistency is what matters
        }
    }

    // -------------------------------------------------------------- helpers

    /**
     * Raises one distinctly-sourced checkpoint alert, then asserts the tracked group
     * notification has the expected identity and a non-null severity.
     */
    private void assertGroupCoherentAfterCheckpoint() throws InterruptedException {
        // Uses a new source, so the checkpoint adds a fresh member. The group then exists at the
        // end even if the storm cleared or disconnected every member.
        handler.onAlert(raisedEvent("checkpoint-subsystem")); // distinct source
        // Returns null after about 5 s of polling; the next assertion reports that as an untracked
        // group.
        AlertNotification tracked = awaitTracked(GROUP_ID);
        Assert.assertNotNull("group notification should be tracked after the checkpoint raise", tracked);
        Assert.assertTrue("tracked notification carries the group id",
                GROUP_ID.equals(tracked.getAlertId()));
        Assert.assertNotNull("tracked notification has a severity", tracked.getSeverity());
    }

    /**
     * The no-tearing invariant between the two private maps: every mapped id
     * resolves to a group that holds it, and every member of a group is mapped
     * back to that same group.
     */
    private void assertMapsConsistent() throws Exception {
        Map<String, String> idToGroup = subsystemAlertIdToUniqueIdMap();
        Map<String, GroupAlert> groups = groupAlertsByUniqueIdMap();

        // First direction: every id-map entry must point to an existing group that holds that id.
        idToGroup.forEach((fullAlertId, groupId) -> {
            GroupAlert group = groups.get(groupId);
            Assert.assertNotNull("id-map points " + fullAlertId + " at group '" + groupId
                    + "' but that group is absent (orphan entry)", group);
            Assert.assertNotNull("group '" + groupId + "' does not contain member " + fullAlertId
                            + " its id-map entry claims (torn two-map update)",
                    group.getSubsystemAlertForFullAlertId(fullAlertId));
        });

        // Second direction: every group member must map back to that same group. A missing entry
        // gives mapped == null and fails the check.
        for (Map.Entry<String, GroupAlert> e : groups.entrySet()) {
            for (SubsystemAlert member : e.getValue().getSubsystemAlerts()) {
                String mapped = idToGroup.get(member.getFullAlertId());
                Assert.assertTrue("member " + member.getFullAlertId() + " is in group '" + e.getKey()
                        + "' but the id-map maps it to '" + mapped + "' (torn two-map update)",
                        e.getKey().equals(mapped));
            }
        }
    }

    // The registries have no public accessor; reflect into them by field name for a
    // point-in-time consistency snapshot.
    @SuppressWarnings("unchecked")
    private Map<String, String> subsystemAlertIdToUniqueIdMap() throws Exception {
        return (Map<String, String>) mapField("subsystemAlertIdToUniqueIdMap");
    }

    @SuppressWarnings("unchecked")
    private Map<String, GroupAlert> groupAlertsByUniqueIdMap() throws Exception {
        return (Map<String, GroupAlert>) mapField("groupAlertsByUniqueIdMap");
    }

    private Object mapField(String name) throws Exception {
        // getDeclaredField looks only on CCSAlertHandler itself. Renaming either field makes these
        // helpers throw NoSuchFieldException.
        Field f = CCSAlertHandler.class.getDeclaredField(name);
        f.setAccessible(true);
        // Read only after all workers have joined, so no thread is writing while the consistency
        // checks run.
        return f.get(handler);
    }

    // Fixture data: everything maps to the single static group GROUP_ID.

    /** A distinct subsystem name per member index. */
    private static String member(int m) {
        return "subsys" + m;
    }

    private static Alert cmdFailAlert() {
        return new Alert(ALERT_ID, "command failed");
    }

    /**
     * A fresh {@link RaisedAlertSummary} carrying the command-failure alert raised
     * at WARNING. Used for <em>every</em> AlertEvent.
     */
    private static RaisedAlertSummary summaryFor() {
        Alert alert = cmdFailAlert();
        RaisedAlertBookkeeper keeper = new RaisedAlertBookkeeper();
        // Every event, including clear and disconnect, carries this same summary with the alert
        // raised at WARNING.
        keeper.raiseAlert(alert, AlertState.WARNING, CCSTimeStamp.currentTime(), "stress");
        return new RaisedAlertSummary(keeper);
    }

    private static AlertEvent raisedEvent(String source) {
        return new AlertEvent(source, cmdFailAlert(), summaryFor(), AlertEvent.AlertEventType.ALERT_RAISED);
    }

    private static AlertEvent updateEvent(String source) {
        return new AlertEvent(source, cmdFailAlert(), summaryFor(), AlertEvent.AlertEventType.ALERT_UPDATE);
    }

    private static AlertEvent clearedEvent(String source) {
        // Clear events name the alert by id through a String[] instead of an Alert.
        return new AlertEvent(source, new String[]{ALERT_ID}, summaryFor(), AlertEvent.AlertEventType.ALERT_CLEARED);
    }

    private static AlertEvent disconnectEvent(String source) {
        // The cast is needed because a bare null would be ambiguous between the Alert and String[]
        // constructors.
        return new AlertEvent(source, (Alert) null, summaryFor(), AlertEvent.AlertEventType.AGENT_DISCONNECTION);
    }

    private static AlertNotification groupNotif(boolean acknowledged) {
        AlertNotification n = new AlertNotification();
        n.setAlertId(GROUP_ID);
        n.setAcknowledged(acknowledged);
        if (acknowledged) {
            // Only an acknowledged notification names who acknowledged it.
            n.setAcknowledgedBy("external");
        }
        return n;
    }

    /** Polls until the group's latest tracked notification is present (or a timeout). */
    private AlertNotification awaitTracked(String alertId) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        AlertNotification n;
        while ((n = dispatcher.getAlertNotification(alertId)) == null) {
            if (System.currentTimeMillis() >= deadline) {
                break;
            }
            Thread.sleep(25);
        }
        return n;
    }

    /** A single worker body run by {@link #runStorm}: one thread's loop over a scenario. */
    @FunctionalInterface
    private interface StormBody {
        void run(int threadIndex, Random rnd) throws Exception;
    }

}
