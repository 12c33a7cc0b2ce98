package org.galvirio.ccs.subsystem.alertdispatcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;

/**
 * Direct unit tests for {@link DefaultAlertNotificationComparator#diff}.
 *
 * <p>The comparator is the change-detection engine behind the per-handler
 * deltas, and the thing a Watcher-reconstructed lossy alarm would false-fire
 * on (see ADR 0005).
 *
 * <p>These tests pin the behaviour <em>as implemented</em>. Two quirks are
 * worth knowing and are asserted as-is:
 * <ul>
 *   <li>Two present, non-cleared snapshots that differ in <em>any</em>
 *       compared field (including description and maxSeverity) report
 *       {@code UPDATED}; only identical snapshots report {@code UNCHANGED}.</li>
 *   <li>An un-clear transition (cleared → not cleared) is swallowed as
 *       {@code UNCHANGED} — see {@link #unclearTransitionIsSwallowed()}.</li>
 * </ul>
 */
class DefaultAlertNotificationComparatorTest {

    /**
     * One comparator is shared by every test; it is only handed fresh objects from base().
     */
    private final DefaultAlertNotificationComparator comparator =
            new DefaultAlertNotificationComparator();

    /**
     * Each call builds a new object, so tests can mutate their copy freely. diff(base(), base())
     * therefore compares two distinct but field-equal instances. Description and maxSeverity stay
     * unset.
     */
    private static AlertNotification base() {
        AlertNotification n = new AlertNotification();
        n.setAlertId("camera/reb0/temp");
        n.setSeverity(GenericAlertSeverity.NOMINAL);
        n.setReason("baseline");
        return n;
    }

    @Test
    @DisplayName("identical notifications report UNCHANGED")
    void identicalIsUnchanged() {
        // No change still yields a one-element list, not an empty one: UNCHANGED is a reported
        // type.
        assertEquals(List.of(AlertNotificationComparator.AlertNotificationType.UNCHANGED),
                comparator.diff(base(), base()));
    }

    @Test
    @DisplayName("a null old snapshot (first appearance) reports RAISED")
    void nullOldIsRaised() {
        // A null old stands for the first time an id is seen.
        assertEquals(List.of(AlertNotificationComparator.AlertNotificationType.RAISED),
                comparator.diff(null, base()));
    }

    @Test
    @DisplayName("diffing different alert ids throws")
    void differentIdsThrow() {
        AlertNotification other = base();
        other.setAlertId("camera/reb1/temp");
        // Only RuntimeException is pinned, so any subclass of it satisfies this test.
        assertThrows(RuntimeException.class, () -> comparator.diff(base(), other));
    }

    @Test
    @DisplayName("a severity change reports UPDATED")
    void severityChangeIsUpdated() {
        AlertNotification newer = base();
        newer.setSeverity(GenericAlertSeverity.ALARM_SERIOUS);
        assertEquals(List.of(AlertNotificationComparator.AlertNotificationType.UPDATED),
                comparator.diff(base(), newer));
    }

    @Test
    @DisplayName("a reason change reports UPDATED")
    void reasonChangeIsUpdated() {
        AlertNotification newer = base();
        newer.setReason("something else");
        assertEquals(List.of(AlertNotificationComparator.AlertNotificationType.UPDATED),
                comparator.diff(base(), newer));
    }

    @Test
    @DisplayName("acknowledging reports ACKNOWLEDGED")
    void acknowledgedReported() {
        AlertNotification newer = base();
        newer.setAcknowledged(true);
        // Only the ack flag changes and acknowledgedBy stays unset, so the ack delta alone is
        // reported, with no UPDATED.
        assertEquals(List.of(AlertNotificationComparator.AlertNotificationType.ACKNOWLEDGED),
                comparator.diff(base(), newer));
    }

    @Test
    @DisplayName("un-acknowledging reports UNACKNOWLEDGED")
    void unacknowledgedReported() {
        AlertNotification old = base();
        // This reverses the previous test: old is acknowledged and new is not.
        old.setAcknowledged(true);
        assertEquals(List.of(AlertNotificationComparator.AlertNotificationType.UNACKNOWLEDGED),
                comparator.diff(old, base()));
    }

    @Test
    @DisplayName("clearing reports CLEARED")
    void clearedReported() {
        AlertNotification newer = base();
        newer.setCleared(true);
        // Clearing alone yields CLEARED, with no UPDATED beside it.
        assertEquals(List.of(AlertNotificationComparator.AlertNotificationType.CLEARED),
                comparator.diff(base(), newer));
    }

    @Test
    @DisplayName("a simultaneous severity + ack change reports both, UPDATED first")
    void multipleDeltasReportedInOrder() {
        // assertEquals on lists checks the order, so UPDATED must come before ACKNOWLEDGED.
        AlertNotification newer = base();
        newer.setSeverity(GenericAlertSeverity.ALARM_CRITICAL);
        newer.setAcknowledged(true);
        // UPDATED is reported before the ack delta.
        assertEquals(List.of(AlertNotificationComparator.AlertNotificationType.UPDATED,
                             AlertNotificationComparator.AlertNotificationType.ACKNOWLEDGED),
                comparator.diff(base(), newer));
    }

    @Test
    @DisplayName("a description-only change reports UPDATED (description is diffed)")
    void descriptionChangeIsUpdated() {
        // base() has no description (null); the newer notification sets one,
        // which alone is enough for UPDATED.
        AlertNotification newer = base();
        newer.setDescription("a brand new description");
        assertEquals(List.of(AlertNotificationComparator.AlertNotificationType.UPDATED),
                comparator.diff(base(), newer));
    }

    @Test
    @DisplayName("an un-clear transition (cleared -> not cleared) is swallowed as UNCHANGED (defensive guard)")
    void unclearTransitionIsSwallowed() {
        // An alert flipping back from cleared to not cleared reports UNCHANGED
        // when no other compared field changed.
        AlertNotification old = base();
        old.setCleared(true);
        // This pins current behaviour. If un-clearing starts reporting a type, this test and the
        // class note both need changing.
        assertEquals(List.of(AlertNotificationComparator.AlertNotificationType.UNCHANGED),
                comparator.diff(old, base()));
    }

    @Test
    @DisplayName("maxSeverity differing on its own reports UPDATED")
    void maxSeverityChangeIsUpdated() {
        AlertNotification newer = base();
        newer.setMaxSeverity(GenericAlertSeverity.ALARM_CRITICAL);
        List<AlertNotificationComparator.AlertNotificationType> result = comparator.diff(base(), newer);
        // contains, not equals, so extra types reported alongside UPDATED still pass.
        assertTrue(result.contains(AlertNotificationComparator.AlertNotificationType.UPDATED),
                () -> "expected UPDATED, got " + result);
    }
}
