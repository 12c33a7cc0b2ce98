package org.galvirio.ccs.subsystem.alertdispatcher.watcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;
import org.galvirio.ccs.subsystem.alertdispatcher.AlertNotification;
import org.galvirio.ccs.subsystem.alertdispatcher.AlertNotificationComparator;
import org.galvirio.ccs.subsystem.alertdispatcher.DefaultAlertNotificationComparator;
import org.galvirio.ccs.subsystem.alertdispatcher.GenericAlertSeverity;

/**
 * Demonstrates (and guards against) the lossy remote-acknowledge path of the
 * Watcher inbound poller.
 *
 * <p>For a remote acknowledgement the inbound copy carries top-level
 * severity/reason/description that do not match the live CCS notification.
 * Submitting that reconstruction directly produces a spurious UPDATED delta;
 * {@link WatcherBridge#mergeInboundAck} instead adopts the authoritative CCS
 * content and takes ONLY the acknowledged / acknowledgedBy fields from the
 * inbound copy.
 */
class WatcherInboundMergeTest {

    /**
     * Every notification in these tests shares this id, so the diffs compare the same alert.
     */
    private static final String ID = "camera/reb0/temp";

    /**
     * JUnit creates a new test instance per method, so each test gets its own comparator.
     */
    private final DefaultAlertNotificationComparator comparator = new DefaultAlertNotificationComparator();

    /** The live CCS alert: unacknowledged, with real content. */
    private static AlertNotification authoritative() {
        AlertNotification n = new AlertNotification();
        n.setAlertId(ID);
        n.setSeverity(GenericAlertSeverity.ALARM_SERIOUS);
        n.setReason("authoritative-cause");
        n.setDescription("authoritative-description");
        return n;
    }

    /**
     * What the poller produces: an acknowledged notification whose top-level
     * severity/reason/description differ from the authoritative copy.
     */
    private static AlertNotification lossyInboundAck(AlertNotification authoritative) {
        // Built from the authoritative copy, so only the fields set below differ from it.
        AlertNotification n = new AlertNotification(authoritative);
        n.setAcknowledged(true);
        n.setAcknowledgedBy("operator");
        n.setReason("reconstructed-lossy-cause");
        // Severity, reason and description all differ. A merge that leaked any one of them fails
        // the first test.
        n.setSeverity(GenericAlertSeverity.ALARM_CRITICAL);
        n.setDescription("reconstructed-lossy-description");
        return n;
    }

    @Test
    @DisplayName("merge keeps the authoritative severity/reason/description and takes only the inbound ack")
    void mergeKeepsAuthoritativeFieldsAndTakesAck() {
        AlertNotification existing = authoritative();
        AlertNotification merged = WatcherBridge.mergeInboundAck(existing, lossyInboundAck(existing));

        // Only the ack fields are taken from the inbound copy.
        assertTrue(merged.isAcknowledged());
        assertEquals("operator", merged.getAcknowledgedBy());
        assertEquals(GenericAlertSeverity.ALARM_SERIOUS, merged.getSeverity());
        assertEquals("authoritative-cause", merged.getReason());
        assertEquals("authoritative-description", merged.getDescription());
    }

    @Test
    @DisplayName("after a merged ack, an unchanged CCS re-notification diffs to ACKNOWLEDGED only — no spurious UPDATED")
    void mergedAckThenUnchangedCcsHasNoSpuriousUpdated() {
        AlertNotification authoritative = authoritative();
        // A fresh authoritative() below is unacknowledged with identical content, so ack state is
        // the only difference.
        AlertNotification merged = WatcherBridge.mergeInboundAck(authoritative, lossyInboundAck(authoritative));

        // the merged copy (what the poll loop submits) vs the unchanged
        // CCS notification arriving next cycle
        List<AlertNotificationComparator.AlertNotificationType> deltas =
                comparator.diff(merged, authoritative());

        // merged is acknowledged and the re-notification is not, hence the expected UNACKNOWLEDGED
        // delta.
        assertTrue(deltas.contains(AlertNotificationComparator.AlertNotificationType.UNACKNOWLEDGED),
                "expected an ack-state delta");
        assertFalse(deltas.contains(AlertNotificationComparator.AlertNotificationType.UPDATED),
                "no spurious UPDATED from preserved content: " + deltas);
    }

    @Test
    @DisplayName("BUG DEMONSTRATION: submitting the lossy reconstruction instead would diff to a spurious UPDATED")
    void lossyReconstructionWouldProduceSpuriousUpdated() {
        AlertNotification authoritative = authoritative();
        AlertNotification lossy = lossyInboundAck(authoritative);

        List<AlertNotificationComparator.AlertNotificationType> deltas =
                comparator.diff(lossy, authoritative());

        // Only checks that UPDATED is present; other delta types are neither required nor
        // excluded.
        assertTrue(deltas.contains(AlertNotificationComparator.AlertNotificationType.UPDATED),
                "the pre-fix behavior produces a spurious UPDATED: " + deltas);
    }

    @Test
    @DisplayName("when the alert is untracked (null), the reconstruction is adopted unchanged")
    void untrackedAlertIsAdoptedUnchanged() {
        AlertNotification inbound = lossyInboundAck(authoritative());
        // Identity, not equality: with nothing tracked, the inbound instance itself is returned.
        assertSame(inbound, WatcherBridge.mergeInboundAck(null, inbound));
    }

    @Test
    @DisplayName("an inbound UNACK merges to acknowledged=false and diffs to UNACKNOWLEDGED only")
    void inboundUnackMergesCleanly() {
        // tracked state: already acknowledged
        AlertNotification acked = authoritative();
        // Starts acknowledged so that the inbound unack is a real state change.
        acked.setAcknowledged(true);
        acked.setAcknowledgedBy("operator");

        // what the poller reconstructs when the remote user unacks (lossy copy
        // with different top-level content)
        AlertNotification inboundUnack = new AlertNotification(acked);
        inboundUnack.setAcknowledged(false);
        inboundUnack.setReason("reconstructed-lossy-cause");
        // Description stays authoritative here; only reason and severity are altered.
        inboundUnack.setSeverity(GenericAlertSeverity.ALARM_CRITICAL);

        AlertNotification merged = WatcherBridge.mergeInboundAck(acked, inboundUnack);

        // The unack state comes from the inbound copy, while severity and reason stay
        // authoritative.
        assertFalse(merged.isAcknowledged());
        assertEquals(GenericAlertSeverity.ALARM_SERIOUS, merged.getSeverity());
        assertEquals("authoritative-cause", merged.getReason());

        List<AlertNotificationComparator.AlertNotificationType> deltas =
                comparator.diff(acked, merged);
        // diff(acked, merged): the previous copy is acknowledged and the merged one is not, so
        // UNACKNOWLEDGED is expected.
        assertTrue(deltas.contains(AlertNotificationComparator.AlertNotificationType.UNACKNOWLEDGED),
                "expected UNACKNOWLEDGED");
        // Identical content after the merge means no UPDATED delta.
        assertFalse(deltas.contains(AlertNotificationComparator.AlertNotificationType.UPDATED),
                "no spurious UPDATED from preserved content: " + deltas);
    }
}
