/*
 * Checks how AlertSeverityMapper turns a group name and an AlertState into a GenericAlertSeverity.
 * Rules are strings of the form "group regex -> STATE:SEVERITY|STATE:SEVERITY". map tries the
 * rules against the group name and takes the pair for the given state from the first matching
 * rule. If no rule matches, or the matching rule does not list that state, map falls back to the
 * static defaultMap. The tests pin down the default table, partial rules, rule order and the
 * skipping of malformed rule strings.
 */
package org.galvirio.ccs.subsystem.alertdispatcher.ccs;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;
import org.galvirio.ccs.bus.states.AlertState;
import org.galvirio.ccs.subsystem.alertdispatcher.GenericAlertSeverity;

class AlertSeverityMapperTest {

    /**
     * Each call builds a fresh mapper, so rules never carry over between tests. The varargs are
     * copied into a mutable ArrayList for the setter.
     */
    private static AlertSeverityMapper mapperWith(String... rules) {
        AlertSeverityMapper mapper = new AlertSeverityMapper();
        mapper.setSeverityRules(new ArrayList<>(List.of(rules)));
        return mapper;
    }

    @Test
    @DisplayName("empty rules reproduce the default mapping (behavior preservation)")
    void emptyRulesUseDefault() {
        // With no rules, every lookup goes straight to the default, whatever the group name.
        AlertSeverityMapper m = mapperWith();
        Assertions.assertEquals(GenericAlertSeverity.NOMINAL, m.map("any_group", AlertState.NOMINAL));
        Assertions.assertEquals(GenericAlertSeverity.WARNING, m.map("any_group", AlertState.WARNING));
        Assertions.assertEquals(GenericAlertSeverity.ALARM_SERIOUS, m.map("any_group", AlertState.ALARM));
    }

    @Test
    @DisplayName("defaultMap matches the historical hardcoded switch")
    void defaultMapMatchesHistorical() {
        // The default table: NOMINAL and WARNING keep their names, while ALARM becomes
        // ALARM_SERIOUS, not ALARM_CRITICAL.
        Assertions.assertEquals(GenericAlertSeverity.NOMINAL, AlertSeverityMapper.defaultMap(AlertState.NOMINAL));
        Assertions.assertEquals(GenericAlertSeverity.WARNING, AlertSeverityMapper.defaultMap(AlertState.WARNING));
        Assertions.assertEquals(GenericAlertSeverity.ALARM_SERIOUS, AlertSeverityMapper.defaultMap(AlertState.ALARM));
    }

    @Test
    @DisplayName("a matching rule maps ALARM to CRITICAL; unlisted states fall to default")
    void ruleMapsAlarmToCriticalUnlistedDefault() {
        // One rule that overrides only ALARM; "fcs_hardware" matches "fcs_.*".
        AlertSeverityMapper m = mapperWith("fcs_.* -> ALARM:ALARM_CRITICAL");
        Assertions.assertEquals(GenericAlertSeverity.ALARM_CRITICAL, m.map("fcs_hardware", AlertState.ALARM));
        // WARNING not listed in the rule -> default (WARNING)
        Assertions.assertEquals(GenericAlertSeverity.WARNING, m.map("fcs_hardware", AlertState.WARNING));
        // NOMINAL not listed in the rule -> default (NOMINAL)
        Assertions.assertEquals(GenericAlertSeverity.NOMINAL, m.map("fcs_hardware", AlertState.NOMINAL));
    }

    @Test
    @DisplayName("a group matched by no rule uses the default")
    void nonMatchingGroupUsesDefault() {
        AlertSeverityMapper m = mapperWith("fcs_.* -> ALARM:ALARM_CRITICAL");
        // "watcher_group" does not match "fcs_.*", so ALARM gets the default ALARM_SERIOUS.
        Assertions.assertEquals(GenericAlertSeverity.ALARM_SERIOUS, m.map("watcher_group", AlertState.ALARM));
    }

    @Test
    @DisplayName("a rule can escalate WARNING and ALARM together")
    void ruleEscalatesWarningAndAlarm() {
        // Pairs are separated by "|": for "reb_hot", ALARM becomes ALARM_CRITICAL and WARNING
        // becomes ALARM_SERIOUS.
        AlertSeverityMapper m = mapperWith(".*_hot -> ALARM:ALARM_CRITICAL|WARNING:ALARM_SERIOUS");
        Assertions.assertEquals(GenericAlertSeverity.ALARM_CRITICAL, m.map("reb_hot", AlertState.ALARM));
        Assertions.assertEquals(GenericAlertSeverity.ALARM_SERIOUS, m.map("reb_hot", AlertState.WARNING));
        // NOMINAL absent from this rule -> default
        Assertions.assertEquals(GenericAlertSeverity.NOMINAL, m.map("reb_hot", AlertState.NOMINAL));
    }

    @Test
    @DisplayName("first matching rule wins; a later rule for the same group is not consulted")
    void firstMatchWins() {
        // The two patterns overlap on names such as "fcs_hot", so the order of rules in the list
        // decides the result.
        AlertSeverityMapper m = mapperWith(
                "fcs_.* -> ALARM:ALARM_SERIOUS",
                ".*_hot -> ALARM:ALARM_CRITICAL"
        );
        // fcs_hot matches the first rule -> SERIOUS, not CRITICAL
        Assertions.assertEquals(GenericAlertSeverity.ALARM_SERIOUS, m.map("fcs_hot", AlertState.ALARM));
        // ccd_hot only matches the second rule
        Assertions.assertEquals(GenericAlertSeverity.ALARM_CRITICAL, m.map("ccd_hot", AlertState.ALARM));
    }

    @Test
    @DisplayName("malformed rules are skipped; valid rules and the default still apply")
    void malformedRulesSkipped() {
        // The first three rules fail in different places: a missing arrow, a pattern that does not
        // compile, and a severity name that is not a GenericAlertSeverity constant. None of them
        // may throw or stop the fourth rule from loading.
        AlertSeverityMapper m = mapperWith(
                "no arrow here",            // missing ->
                "bad_regex[ -> ALARM:ALARM_CRITICAL",  // invalid regex
                "x -> ALARM:NOT_A_SEVERITY",           // invalid severity
                "good_.* -> ALARM:ALARM_CRITICAL"
        );
        // "good_group" still reaches the fourth rule despite the three bad ones listed before it.
        Assertions.assertEquals(GenericAlertSeverity.ALARM_CRITICAL, m.map("good_group", AlertState.ALARM));
        // nothing else matches -> default
        Assertions.assertEquals(GenericAlertSeverity.ALARM_SERIOUS, m.map("other", AlertState.ALARM));
    }
}
