/*
 * Checks two SlackAlertHandler decisions without any network access. For shouldPostToSlack, it
 * expects a post on first appearance or any severity change. It expects no post for same-severity
 * updates, acknowledgment toggles or cleared notifications. For formatMention, it checks how bare
 * recipient strings become Slack mention tokens.
 */
package org.galvirio.ccs.subsystem.alertdispatcher.slack;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;
import org.galvirio.ccs.subsystem.alertdispatcher.AlertNotification;
import org.galvirio.ccs.subsystem.alertdispatcher.GenericAlertSeverity;

/**
 * Offline unit test for the Slack posting rule and mention formatting.
 *
 * Covers {@link SlackAlertHandler#shouldPostToSlack}: Slack is re-alerted only
 * when the severity changes (escalation AND de-escalation); updates at the SAME
 * severity (e.g. reason changes) do not re-post, and acks / clears never post.
 * Also covers {@link SlackAlertHandler#formatMention}.
 */
class SlackAlertHandlerPostDecisionTest {

    /**
     * Built with the no-argument constructor, so these decisions need no handler configuration.
     */
    private final SlackAlertHandler handler = new SlackAlertHandler();

    /**
     * Every alert gets the same fixed reason, so two alerts built here differ only by id and
     * severity.
     */
    private static AlertNotification alert(String id, GenericAlertSeverity sev) {
        AlertNotification n = new AlertNotification();
        n.setAlertId(id);
        n.setSeverity(sev);
        n.setReason("because");
        return n;
    }

    /**
     * The copy keeps id and severity from base, so only the reason differs between the pair.
     */
    private static AlertNotification withReason(AlertNotification base, String reason) {
        AlertNotification n = new AlertNotification(base);
        n.setReason(reason);
        return n;
    }

    @Test
    @DisplayName("a WARNING+ alert posts on first appearance (old == null)")
    void firstRaisedPosts() {
        // A null previous notification stands for the alert's first appearance.
        Assertions.assertTrue(handler.shouldPostToSlack(null, alert("a", GenericAlertSeverity.WARNING)));
    }

    @Test
    @DisplayName("no severity change does not re-post (same severity, incl. NOMINAL->NOMINAL)")
    void sameSeverityDoesNotRepost() {
        // Two NOMINAL alerts are checked as well, so the rule is tested for severities below
        // WARNING as well as above.
        Assertions.assertFalse(handler.shouldPostToSlack(
                alert("a", GenericAlertSeverity.NOMINAL), alert("a", GenericAlertSeverity.NOMINAL)));
        Assertions.assertFalse(handler.shouldPostToSlack(
                alert("a", GenericAlertSeverity.WARNING), alert("a", GenericAlertSeverity.WARNING)));
    }

    @Test
    @DisplayName("a change at the SAME severity does NOT re-post (reason/description-only churn)")
    void sameSeverityUpdateDoesNotRepost() {
        // The old and new alerts share id and ALARM_SERIOUS severity; only the reason text
        // differs.
        AlertNotification old = alert("a", GenericAlertSeverity.ALARM_SERIOUS);
        // reason text changes while the severity stays the same
        Assertions.assertFalse(handler.shouldPostToSlack(old, withReason(old, "because (ack'ed)")));
    }

    @Test
    @DisplayName("a change that escalates the severity re-posts")
    void escalationReposts() {
        // WARNING to ALARM_SERIOUS is an upward change, so a post is expected.
        Assertions.assertTrue(handler.shouldPostToSlack(
                alert("a", GenericAlertSeverity.WARNING), alert("a", GenericAlertSeverity.ALARM_SERIOUS)));
    }

    @Test
    @DisplayName("a change that de-escalates to another WARNING+ severity re-posts")
    void deescalationToWarningReposts() {
        // ALARM_CRITICAL to WARNING is a downward change, and a post is still expected.
        Assertions.assertTrue(handler.shouldPostToSlack(
                alert("a", GenericAlertSeverity.ALARM_CRITICAL), alert("a", GenericAlertSeverity.WARNING)));
    }

    @Test
    @DisplayName("an acknowledgment (severity unchanged) is never posted to Slack")
    void ackNeverPosts() {
        AlertNotification old = alert("a", GenericAlertSeverity.ALARM_SERIOUS);
        // The copy keeps severity ALARM_SERIOUS, so only the acknowledgment fields change between
        // old and acked.
        AlertNotification acked = new AlertNotification(old);
        acked.setAcknowledged(true);
        acked.setAcknowledgedBy("operator");
        Assertions.assertFalse(handler.shouldPostToSlack(old, acked));
        // the reverse transition (acked -> not acked) does not post either
        Assertions.assertFalse(handler.shouldPostToSlack(acked, old));
    }

    @Test
    @DisplayName("a cleared notification never posts (even at WARNING+)")
    void clearedNeverPosts() {
        AlertNotification old = alert("a", GenericAlertSeverity.ALARM_SERIOUS);
        // The cleared copy keeps ALARM_SERIOUS, so the check shows the cleared flag alone blocks
        // posting.
        AlertNotification cleared = new AlertNotification(old);
        cleared.setCleared(true);
        Assertions.assertFalse(handler.shouldPostToSlack(old, cleared));
    }

    @Test
    @DisplayName("after a CLEARED, a genuine re-raise (old == null) at the same severity posts again")
    void clearedThenReraisePosts() {
        // A re-raise after a clear arrives with no previous notification (old == null).
        Assertions.assertTrue(handler.shouldPostToSlack(
                null, alert("a", GenericAlertSeverity.ALARM_SERIOUS)));
    }

    @Test
    @DisplayName("a rise from below WARNING back to WARNING+ is a severity change, so it posts")
    void riseFromBelowThresholdPosts() {
        // NOMINAL to ALARM_SERIOUS goes through the severity-change path, not the first-appearance
        // path, because old is not null.
        Assertions.assertTrue(handler.shouldPostToSlack(
                alert("a", GenericAlertSeverity.NOMINAL), alert("a", GenericAlertSeverity.ALARM_SERIOUS)));
    }

    // --- severity recipient mentions (bare keyword -> "<!keyword>" text token) ---

    @Test
    @DisplayName("a broadcast keyword formats as <!keyword>")
    void broadcastKeywordFormatsAsBang() {
        // Each of the three broadcast keywords is wrapped as "<!keyword>".
        Assertions.assertEquals("<!channel>", handler.formatMention("channel"));
        Assertions.assertEquals("<!here>", handler.formatMention("here"));
        Assertions.assertEquals("<!everyone>", handler.formatMention("everyone"));
    }

    @Test
    @DisplayName("a broadcast keyword is matched case-insensitively and emitted lower-case")
    void broadcastKeywordIsCaseInsensitive() {
        // Mixed-case and upper-case input both produce the lower-case "<!channel>".
        Assertions.assertEquals("<!channel>", handler.formatMention("Channel"));
        Assertions.assertEquals("<!channel>", handler.formatMention("CHANNEL"));
    }

    @Test
    @DisplayName("a user id is wrapped as <@id> with its case preserved")
    void userIdFormatsAsAtAndPreservesCase() {
        // An id that is not a broadcast keyword and does not start with S is wrapped as a user
        // mention, keeping its case.
        Assertions.assertEquals("<@U0EXAMPLE1>", handler.formatMention("U0EXAMPLE1"));
    }

    @Test
    @DisplayName("an S-prefixed user group id formats as <!subteam^id>")
    void userGroupFormatsAsSubteam() {
        // The leading S selects the user group form, with the id kept unchanged after "subteam^".
        Assertions.assertEquals("<!subteam^S0EXAMPLE1>", handler.formatMention("S0EXAMPLE1"));
    }
}
