/*
 * Tests the severity gate that RoutingAlertHandler applies before processAlertNotification. Each
 * test builds a fake subclass with a list of "pattern -> severity" routing rules. It sends one
 * notification through handleAlert with no previous notification. It then checks two things:
 * whether the fake received the notification, and which outcome the DispatchContext holds under
 * the handler's name. The fake writes only DISPATCHED, so a NOT_DISPATCHED outcome has to be
 * written by the base class gate.
 */
package org.galvirio.ccs.subsystem.alertdispatcher;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;

class RoutingAlertHandlerTest {

    /** Test double: records that processAlertNotification was called, and with which notification. */
    private static final class FakeRoutingHandler extends RoutingAlertHandler {

        /**
         * Stays null until processAlertNotification runs, so the blocking tests assert null to
         * show the gate stopped the call.
         */
        AlertNotification passed;

        @Override
        public String getName() {
            // The name is also the key under which the tests read outcomes back from
            // DispatchContext.
            return "fake";
        }

        @Override
        protected void processAlertNotification(AlertNotification oldNotif, AlertNotification newNotif, DispatchContext ctx) {
            // Only the new notification is kept, because every test passes null as the old one.
            passed = newNotif;
            ctx.recordOutcome(getName(), DispatchContext.Outcome.DISPATCHED);
        }
    }

    private static FakeRoutingHandler handlerWith(String... rules) {
        FakeRoutingHandler h = new FakeRoutingHandler();
        // List.of yields an immutable list, so the setter is handed a mutable ArrayList copy of
        // the rules instead.
        h.setRoutingRules(new ArrayList<>(List.of(rules)));
        return h;
    }

    /**
     * The alert id is what the rule patterns are tested against here: "g" matches ".*" and "g" but
     * not "other_.*".
     */
    private static AlertNotification notif(String id, GenericAlertSeverity severity) {
        AlertNotification n = new AlertNotification();
        n.setAlertId(id);
        n.setSeverity(severity);
        return n;
    }

    @Test
    @DisplayName("routed in: processAlertNotification is called")
    void routedInInvokesProcess() {
        // A catch-all rule with minimum WARNING; ALARM_SERIOUS ranks above it, so the very same
        // instance must reach the fake.
        FakeRoutingHandler h = handlerWith(".* -> WARNING");
        DispatchContext ctx = new DispatchContext();
        AlertNotification n = notif("g", GenericAlertSeverity.ALARM_SERIOUS);
        h.handleAlert(null, n, ctx);
        Assertions.assertEquals(n, h.passed, "handler should have been invoked past the gate");
        Assertions.assertEquals(DispatchContext.Outcome.DISPATCHED, ctx.getOutcome("fake"));
    }

    @Test
    @DisplayName("below min severity: gate blocks, records NOT_DISPATCHED, process not called")
    void belowThresholdBlocked() {
        // Minimum ALARM_SERIOUS against a WARNING alert, which ranks below the threshold.
        FakeRoutingHandler h = handlerWith(".* -> ALARM_SERIOUS");
        DispatchContext ctx = new DispatchContext();
        h.handleAlert(null, notif("g", GenericAlertSeverity.WARNING), ctx);
        Assertions.assertNull(h.passed, "handler must NOT be invoked below its min severity");
        Assertions.assertEquals(DispatchContext.Outcome.NOT_DISPATCHED, ctx.getOutcome("fake"));
    }

    @Test
    @DisplayName("OFF for the group: gate blocks and records NOT_DISPATCHED")
    void offBlocked() {
        // The earlier OFF rule for "g" is expected to win over the later catch-all NOMINAL rule,
        // so even ALARM_CRITICAL is blocked.
        FakeRoutingHandler h = handlerWith("g -> OFF", ".* -> NOMINAL");
        DispatchContext ctx = new DispatchContext();
        h.handleAlert(null, notif("g", GenericAlertSeverity.ALARM_CRITICAL), ctx);
        Assertions.assertNull(h.passed);
        Assertions.assertEquals(DispatchContext.Outcome.NOT_DISPATCHED, ctx.getOutcome("fake"));
    }

    @Test
    @DisplayName("no matching rule: gate blocks (no match = OFF)")
    void noMatchBlocked() {
        // The only pattern does not match "g", so no rule applies and the expected result is the
        // same as OFF.
        FakeRoutingHandler h = handlerWith("other_.* -> NOMINAL");
        DispatchContext ctx = new DispatchContext();
        h.handleAlert(null, notif("g", GenericAlertSeverity.ALARM_CRITICAL), ctx);
        Assertions.assertNull(h.passed);
        Assertions.assertEquals(DispatchContext.Outcome.NOT_DISPATCHED, ctx.getOutcome("fake"));
    }
}
