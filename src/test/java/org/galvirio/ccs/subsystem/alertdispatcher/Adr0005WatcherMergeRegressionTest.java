package org.galvirio.ccs.subsystem.alertdispatcher;

import java.util.List;

import org.junit.Assert;
import org.junit.Test;
import org.galvirio.ccs.subsystem.alertdispatcher.watcher.WatcherBridge;

/**
 * ADR 0005 regression test: a Watcher acknowledgement merged through
 * {@link WatcherBridge#mergeInboundAck} and submitted to the real dispatcher
 * must not make the next unchanged CCS-native notification diff to
 * {@code UPDATED} on any downstream handler.
 */
public class Adr0005WatcherMergeRegressionTest extends DispatchHarnessBase {

    /**
     * One id is used in all three steps, so every dispatch is diffed against the same tracked
     * entry.
     */
    private static final String ID = "camera/reb0/temp";

    @Test
    public void watcherAckMustNotCauseSpuriousUpdatedOnNextCcsNotification() throws Exception {
        // Step A: CCS-native ALARM_SERIOUS alert, submitted with squadcast as
        // the source.
        AlertNotification ccsAlert = notif(ID, GenericAlertSeverity.ALARM_SERIOUS, "authoritative-cause");
        // squadcast is the source here, so it is left out of this fan-out and only watcher and
        // slack receive the RAISED.
        dispatch(ccsAlert, squadcast);

        // Step B: an acknowledged Watcher copy carrying a different reason,
        // merged with the tracked alert and submitted with source = watcher.
        AlertNotification watcherInbound = new AlertNotification(ccsAlert);
        // The copy keeps Step A's id and severity, so only the ack fields and the reason differ
        // from the tracked snapshot.
        watcherInbound.setAcknowledged(true);
        watcherInbound.setAcknowledgedBy("operator");
        watcherInbound.setReason("reconstructed-lossy-cause");

        // The dispatcher's currently tracked snapshot (seeded by Step A).
        AlertNotification tracked = dispatcher.getAlertNotification(ID);

        // The tracked snapshot is the merge base. If the Watcher reason ends up in the entry Step
        // C is diffed against, the reason differs and Step C diffs to UPDATED.
        AlertNotification toSubmit =
                WatcherBridge.mergeInboundAck(tracked, watcherInbound);
        // With watcher as the source it gets no delta for the merged copy.
        dispatch(toSubmit, watcher);

        // Baselines taken here so that only the types produced by Step C are
        // inspected. One delta may yield several types, so count types.
        int slackBefore = slack.getComputedTypes().size();
        int squadcastBefore = squadcast.getComputedTypes().size();

        // Step C: resend the unchanged CCS-native notification from Step A.
        AlertNotification unchanged = notif(ID, GenericAlertSeverity.ALARM_SERIOUS, "authoritative-cause");
        // watcher is the source here, so both slack and squadcast receive the delta.
        dispatch(unchanged, watcher);

        // Types derived for the deltas each handler received in Step C.
        List<AlertNotificationComparator.AlertNotificationType> slackNew =
                slack.getComputedTypes().subList(slackBefore, slack.getComputedTypes().size());
        List<AlertNotificationComparator.AlertNotificationType> squadcastNew =
                squadcast.getComputedTypes().subList(squadcastBefore, squadcast.getComputedTypes().size());

        Assert.assertFalse(
            "ADR 0005: Watcher reconstruction laundered a lossy value into "
          + "activeNotificationsMap, so a subsequent unchanged CCS "
          + "notification produced a spurious UPDATED to slack: " + slackNew,
            slackNew.contains(AlertNotificationComparator.AlertNotificationType.UPDATED));
        Assert.assertFalse(
            "ADR 0005: spurious UPDATED also reached squadcast: " + squadcastNew,
            squadcastNew.contains(AlertNotificationComparator.AlertNotificationType.UPDATED));
    }

}
