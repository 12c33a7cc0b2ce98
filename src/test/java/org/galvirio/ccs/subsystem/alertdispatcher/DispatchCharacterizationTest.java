package org.galvirio.ccs.subsystem.alertdispatcher;

import java.util.List;

import org.junit.Assert;
import org.junit.Test;
import org.galvirio.ccs.subsystem.alertdispatcher.AlertNotificationComparator.AlertNotificationType;

/**
 * Baseline pass-path characterization tests for {@code dispatch()}.
 *
 * <p>These tests lock the change-detection behaviour seen by the handlers and
 * pin the lifecycle / tracking semantics of the dispatcher.
 */
public class DispatchCharacterizationTest extends DispatchHarnessBase {

    private static final String ID = "camera/reb0/temp";

    // First dispatch of an alert has no prior snapshot -> old == null ->
    // comparator reports RAISED; the alert is then tracked. The source handler
    // is excluded from the fan-out, so the trigger source observes nothing.
    @Test
    public void firstNotificationDiffsToRaisedAndIsTracked() throws Exception {
        dispatch(notif(ID, GenericAlertSeverity.ALARM_SERIOUS, "hot"), watcher);

        // Being the source, watcher receives no delta at all, not even the RAISED.
        Assert.assertTrue("source sees nothing", watcher.getReceived().isEmpty());
        Assert.assertEquals(List.of(AlertNotificationType.RAISED), squadcast.getComputedTypes());
        Assert.assertEquals(List.of(AlertNotificationType.RAISED), slack.getComputedTypes());
        // Only presence is checked here; the tests below pin which object is tracked.
        Assert.assertTrue("alert tracked", dispatcher.getAlertNotification(ID) != null);
    }

    // Same id + same severity but a different reason: the comparator reports
    // UPDATED because the reason field differs.
    @Test
    public void sameSeverityReasonChangeDiffsToUpdated() throws Exception {
        dispatch(notif(ID, GenericAlertSeverity.ALARM_SERIOUS, "hot"), watcher);
        AlertNotification second = notif(ID, GenericAlertSeverity.ALARM_SERIOUS, "hotter");
        // Submitted as a new object, so the assertSame below shows the tracked entry is replaced,
        // not updated in place.
        dispatch(second, watcher);

        Assert.assertEquals(
                List.of(AlertNotificationType.RAISED, AlertNotificationType.UPDATED),
                squadcast.getComputedTypes());
        Assert.assertEquals(
                List.of(AlertNotificationType.RAISED, AlertNotificationType.UPDATED),
                slack.getComputedTypes());
        // Resubmit replaces the tracked reference with the new notification.
        Assert.assertSame(second, dispatcher.getAlertNotification(ID));
    }

    // A second notif object that is field-equal to the first diffs to
    // UNCHANGED, and the handlers still receive it.
    @Test
    public void identicalResubmissionDerivesUnchangedAndReplacesTrackedEntry() throws Exception {
        AlertNotification first = notif(ID, GenericAlertSeverity.WARNING, "warn");
        dispatch(first, watcher);
        AlertNotification second = notif(ID, GenericAlertSeverity.WARNING, "warn");
        // second is a distinct object that is field-equal to first, so assertSame below tells the
        // two apart.
        dispatch(second, watcher);

        // The RAISED then UNCHANGED shape shows the resubmit reached the
        // handlers rather than being filtered out of the fan-out.
        Assert.assertEquals(
                List.of(AlertNotificationType.RAISED, AlertNotificationType.UNCHANGED),
                squadcast.getComputedTypes());
        Assert.assertSame("resubmit replaces the tracked reference", second,
                dispatcher.getAlertNotification(ID));
    }

    // Acknowledge flips the ack flag -> ACKNOWLEDGED; un-acknowledge flips it
    // back while staying non-cleared -> UNACKNOWLEDGED. Both handled.
    @Test
    public void acknowledgeThenUnacknowledgeDiffToAckDeltas() throws Exception {
        AlertNotification raised = notif(ID, GenericAlertSeverity.ALARM_SERIOUS, "hot");
        dispatch(raised, watcher);

        // Each step is a copy of the previous one with only the ack fields changed. The expected
        // ACKNOWLEDGED-only entry means the acknowledgedBy change from null adds no UPDATED.
        AlertNotification acked = new AlertNotification(raised);
        acked.setAcknowledged(true);
        acked.setAcknowledgedBy("operator");
        dispatch(acked, watcher);

        AlertNotification unacked = new AlertNotification(acked);
        // acknowledgedBy is carried over as "operator"; only the flag flips back.
        unacked.setAcknowledged(false);
        dispatch(unacked, watcher);

        Assert.assertEquals(
                List.of(AlertNotificationType.RAISED,
                        AlertNotificationType.ACKNOWLEDGED,
                        AlertNotificationType.UNACKNOWLEDGED),
                squadcast.getComputedTypes());
    }

    // An incoming cleared (and not acknowledged) notification diffs to CLEARED
    // and removes the alert from tracking.
    @Test
    public void clearRemovesTheAlertFromTracking() throws Exception {
        AlertNotification raised = notif(ID, GenericAlertSeverity.ALARM_SERIOUS, "hot");
        dispatch(raised, watcher);

        // The copy keeps the ack flag false, which matches the not-acknowledged condition above.
        AlertNotification cleared = new AlertNotification(raised);
        cleared.setCleared(true);
        dispatch(cleared, watcher);

        Assert.assertEquals(
                List.of(AlertNotificationType.RAISED, AlertNotificationType.CLEARED),
                squadcast.getComputedTypes());
        // The entry is removed, not kept as a cleared snapshot, so the lookup returns null.
        Assert.assertNull("cleared alert is no longer tracked", dispatcher.getAlertNotification(ID));
    }

    // After a clear removes the entry for the id, a fresh raise of the SAME
    // id starts again with no prior snapshot -> RAISED (not UPDATED).
    @Test
    public void clearedThenReraiseDiffsToRaisedAgain() throws Exception {
        AlertNotification raised = notif(ID, GenericAlertSeverity.ALARM_SERIOUS, "hot");
        dispatch(raised, watcher);

        AlertNotification cleared = new AlertNotification(raised);
        cleared.setCleared(true);
        dispatch(cleared, watcher);

        // The reason differs, so a still-tracked entry would give UPDATED. RAISED shows old was
        // null.
        dispatch(notif(ID, GenericAlertSeverity.ALARM_SERIOUS, "hot again"), watcher);

        Assert.assertEquals(
                List.of(AlertNotificationType.RAISED,
                        AlertNotificationType.CLEARED,
                        AlertNotificationType.RAISED),
                squadcast.getComputedTypes());
    }
}
