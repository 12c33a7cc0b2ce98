/*
 * Exercises RoutingRuleChain, built from a label and an ordered list of "regex -> threshold"
 * strings, whose routes(group, severity) says whether an alert is forwarded. A threshold is either
 * a GenericAlertSeverity minimum, met at or above that level, or OFF, which blocks the group. The
 * first rule whose regex matches the group decides; no match means not routed. Malformed rules are
 * dropped while the remaining rules still load and apply.
 */
package org.galvirio.ccs.subsystem.alertdispatcher.config;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;
import org.galvirio.ccs.subsystem.alertdispatcher.GenericAlertSeverity;

class RoutingRuleChainTest {

    /** Build a chain from an authored rules list. */
    private static RoutingRuleChain chainOf(String... rules) {
        // Copies the authored rules into a mutable ArrayList and passes them with the fixed label
        // test, which no assertion here depends on.
        return new RoutingRuleChain("test", new ArrayList<>(List.of(rules)));
    }

    @Test
    @DisplayName("no rules -> nothing routes (no match = OFF)")
    void emptyRoutesNothing() {
        RoutingRuleChain c = chainOf();
        // Even the highest severity is refused when there are no rules, because no match means
        // OFF.
        Assertions.assertFalse(c.routes("any_group", GenericAlertSeverity.ALARM_CRITICAL));
    }

    @Test
    @DisplayName("min-severity: fires at or above the threshold, not below")
    void minSeverityThreshold() {
        // Together these four assertions fix the ranking NOMINAL < WARNING < ALARM_SERIOUS <
        // ALARM_CRITICAL.
        RoutingRuleChain c = chainOf(".* -> WARNING");
        Assertions.assertFalse(c.routes("g", GenericAlertSeverity.NOMINAL));        // below WARNING
        Assertions.assertTrue(c.routes("g", GenericAlertSeverity.WARNING));         // at threshold
        Assertions.assertTrue(c.routes("g", GenericAlertSeverity.ALARM_SERIOUS));   // above
        Assertions.assertTrue(c.routes("g", GenericAlertSeverity.ALARM_CRITICAL));  // above
    }

    @Test
    @DisplayName("Squadcast-style default [.* -> ALARM_SERIOUS] fires only for ALARM+")
    void alarmThreshold() {
        RoutingRuleChain c = chainOf(".* -> ALARM_SERIOUS");
        // With ALARM_SERIOUS as the minimum, WARNING falls one step below and is refused, while
        // both alarm levels pass.
        Assertions.assertFalse(c.routes("g", GenericAlertSeverity.WARNING));        // not paged
        Assertions.assertTrue(c.routes("g", GenericAlertSeverity.ALARM_SERIOUS));   // paged
        Assertions.assertTrue(c.routes("g", GenericAlertSeverity.ALARM_CRITICAL));  // paged
    }

    @Test
    @DisplayName("OFF disables a group; a later catch-all does not resurrect it (first-match-wins)")
    void offDisablesBeforeCatchAll() {
        RoutingRuleChain c = chainOf("test_.* -> OFF", ".* -> WARNING");
        // test_group hits test_.* -> OFF first, so even ALARM_CRITICAL is refused and the WARNING
        // catch-all is never consulted.
        Assertions.assertFalse(c.routes("test_group", GenericAlertSeverity.ALARM_CRITICAL));
        Assertions.assertTrue(c.routes("other", GenericAlertSeverity.WARNING));     // catch-all applies elsewhere
    }

    @Test
    @DisplayName("Watcher-style allowlist [evt_alertRaised -> NOMINAL, .* -> OFF]")
    void watcherAllowlist() {
        // a NOMINAL threshold lets every severity through for the allowlisted group;
        // the .* -> OFF catch-all drops every other group
        RoutingRuleChain c = chainOf("evt_alertRaised -> NOMINAL", ".* -> OFF");
        Assertions.assertTrue(c.routes("evt_alertRaised", GenericAlertSeverity.NOMINAL));
        Assertions.assertTrue(c.routes("evt_alertRaised", GenericAlertSeverity.ALARM_CRITICAL));
        // fcs_hardware fails the exact evt_alertRaised pattern, reaches .* -> OFF, and is refused
        // at any severity.
        Assertions.assertFalse(c.routes("fcs_hardware", GenericAlertSeverity.ALARM_CRITICAL)); // not allowlisted
    }

    @Test
    @DisplayName("first matching rule wins even if a later rule would fire")
    void firstMatchWins() {
        // fcs_.* matches first and is OFF; a later .*_hot would otherwise fire
        RoutingRuleChain c = chainOf("fcs_.* -> OFF", ".*_hot -> WARNING");
        // fcs_hot matches both patterns, but fcs_.* comes first, so its OFF decides before .*_hot
        // is tried.
        Assertions.assertFalse(c.routes("fcs_hot", GenericAlertSeverity.ALARM_CRITICAL));
        Assertions.assertTrue(c.routes("ccd_hot", GenericAlertSeverity.WARNING));   // not fcs_, first rule skipped
    }

    @Test
    @DisplayName("malformed rules are skipped; valid rules and no-match=OFF still apply")
    void malformedSkipped() {
        // Three broken rules come before the valid one, checking that a bad entry is skipped
        // rather than aborting construction of the chain.
        RoutingRuleChain c = chainOf(
            "no arrow here",            // no arrow
            "bad[ -> WARNING",          // invalid regex
            "x -> NOT_A_SEVERITY",      // unknown severity
            "good_.* -> WARNING");      // valid
        // good_group reaching the fourth rule shows that parsing carried on past the three
        // failures.
        Assertions.assertTrue(c.routes("good_group", GenericAlertSeverity.WARNING));
        Assertions.assertFalse(c.routes("other", GenericAlertSeverity.ALARM_CRITICAL)); // no match -> OFF
    }

    @Test
    @DisplayName("OFF is parsed case-insensitively")
    void offCaseInsensitive() {
        // Lowercase off is accepted as OFF, so g is refused even at ALARM_CRITICAL.
        RoutingRuleChain c = chainOf("g -> off");
        Assertions.assertFalse(c.routes("g", GenericAlertSeverity.ALARM_CRITICAL));
    }
}
