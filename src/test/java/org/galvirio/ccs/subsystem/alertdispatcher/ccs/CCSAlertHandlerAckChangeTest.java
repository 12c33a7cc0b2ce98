/*
 * Calls the static CCSAlertHandler.isAcknowledgementChange directly with pairs of notifications
 * from one helper, so no handler instance or dispatch is needed. Across the pairs, only the
 * acknowledged flag or the severity differs. A null old notification stands for first appearance.
 */
package org.galvirio.ccs.subsystem.alertdispatcher.ccs;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;
import org.galvirio.ccs.subsystem.alertdispatcher.AlertNotification;
import org.galvirio.ccs.subsystem.alertdispatcher.GenericAlertSeverity;

/**
 * Pure unit tests for
 * {@link CCSAlertHandler#isAcknowledgementChange(AlertNotification, AlertNotification)}.
 * An <em>acknowledgement transition</em> is a change in the acknowledged flag
 * between the previously tracked notification and the new one, in either
 * direction (acquire and release), and not any other routine update.
 */
class CCSAlertHandlerAckChangeTest {

    /**
     * Every notification shares the same id and reason, so a pair can differ only in severity and
     * the acknowledged flag.
     */
    private static AlertNotification alert(GenericAlertSeverity severity, boolean acknowledged) {
        AlertNotification n = new AlertNotification();
        n.setAlertId("camera/reb0/temp");
        n.setSeverity(severity);
        n.setReason("because");
        n.setAcknowledged(acknowledged);
        return n;
    }

    @Test
    @DisplayName("first appearance (old == null) is not an ack change")
    void firstAppearanceIsNotAckChange() {
        // Both flag values are tried with no previous notification, so even a first alert that
        // arrives already acknowledged must return false.
        Assertions.assertFalse(CCSAlertHandler.isAcknowledgementChange(null, alert(GenericAlertSeverity.ALARM_SERIOUS, false)));
        Assertions.assertFalse(CCSAlertHandler.isAcknowledgementChange(null, alert(GenericAlertSeverity.ALARM_SERIOUS, true)));
    }

    @Test
    @DisplayName("false -> true is an acknowledgement change")
    void acquiringAckIsAckChange() {
        Assertions.assertTrue(CCSAlertHandler.isAcknowledgementChange(
                alert(GenericAlertSeverity.ALARM_SERIOUS, false),
                alert(GenericAlertSeverity.ALARM_SERIOUS, true)));
    }

    @Test
    @DisplayName("true -> false is an acknowledgement change (an un-acknowledge)")
    void releasingAckIsAckChange() {
        Assertions.assertTrue(CCSAlertHandler.isAcknowledgementChange(
                alert(GenericAlertSeverity.ALARM_SERIOUS, true),
                alert(GenericAlertSeverity.ALARM_SERIOUS, false)));
    }

    @Test
    @DisplayName("a severity change with unchanged ack state is NOT an ack change")
    void severityChangeIsNotAckChange() {
        // An escalation from WARNING to ALARM_SERIOUS with both sides unacknowledged is a routine
        // update and must not count.
        Assertions.assertFalse(CCSAlertHandler.isAcknowledgementChange(
                alert(GenericAlertSeverity.WARNING, false),
                alert(GenericAlertSeverity.ALARM_SERIOUS, false)));
    }

    @Test
    @DisplayName("no change at all is NOT an ack change")
    void unchangedIsNotAckChange() {
        // Both sides are acknowledged and otherwise identical, so staying acknowledged is not a
        // transition.
        Assertions.assertFalse(CCSAlertHandler.isAcknowledgementChange(
                alert(GenericAlertSeverity.ALARM_SERIOUS, true),
                alert(GenericAlertSeverity.ALARM_SERIOUS, true)));
    }
}
