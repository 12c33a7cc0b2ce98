/*
 * Tests how GroupAlert derives severity, acknowledgement, cleared state, acknowledgers and a
 * single AlertNotification from its SubsystemAlert members. Each test builds a group, sets member
 * state through the members' own methods, adds them, and then queries the group. In several tests
 * members are changed after being added, and the group's answers follow. So the group reads its
 * members' current state when queried rather than copying it at add time. The last two tests show
 * that an optional AlertSeverityMapper passed to the three-argument constructor changes how the
 * group's AlertState is turned into a GenericAlertSeverity.
 */
package org.galvirio.ccs.subsystem.alertdispatcher.ccs;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;
import org.galvirio.ccs.bus.states.AlertState;
import org.galvirio.ccs.subsystem.alertdispatcher.AlertNotification;
import org.galvirio.ccs.subsystem.alertdispatcher.GenericAlertSeverity;

/**
 * Unit tests for {@link GroupAlert}: aggregation of a group's member {@link SubsystemAlert}s.
 */
class GroupAlertTest {

    /**
     * Every member gets the same placeholder description, because only the subsystem, the alert id
     * and the state set afterwards matter here.
     */
    private static SubsystemAlert member(String subsystem, String alertId) {
        return new SubsystemAlert(subsystem, alertId, "desc");
    }

    /**
     * The group id "camera-temp" is what toAlertNotification reports as the alert id, and it is
     * also the key the severity rule in injectedMapperRaisesToCritical matches.
     */
    private static GroupAlert group() {
        return new GroupAlert("camera-temp", "Camera temperature");
    }

    @Test
    @DisplayName("an empty group reports acknowledged AND cleared (vacuous truth; unreachable in prod)")
    void emptyGroupIsAckedAndCleared() {
        // With no members, the "all members" checks hold vacuously and the maximum severity falls
        // back to NOMINAL.
        GroupAlert g = group();
        Assertions.assertTrue(g.isCleared());
        Assertions.assertTrue(g.isAcknowledged());
        Assertions.assertEquals(AlertState.NOMINAL, g.getSeverity());
    }

    @Test
    @DisplayName("a group is acknowledged only when ALL non-cleared members are acknowledged")
    void acknowledgedOnlyWhenAllAcked() {
        GroupAlert g = group();
        SubsystemAlert a = member("camera", "reb0/temp");
        SubsystemAlert b = member("camera", "reb1/temp");
        a.updateSeverity(AlertState.ALARM, "hot");
        b.updateSeverity(AlertState.ALARM, "hot");
        g.addSubsystemAlert(a);
        g.addSubsystemAlert(b);

        // Both members were added before either is acknowledged, so the changes at the next lines
        // are only visible if the group reads members live.
        Assertions.assertFalse(g.isAcknowledged(), "neither acked");
        a.acknowledge("op", "msg");
        Assertions.assertFalse(g.isAcknowledged(), "only one acked");
        b.acknowledge("op", "msg");
        Assertions.assertTrue(g.isAcknowledged(), "both acked");
    }

    @Test
    @DisplayName("a cleared member is ignored when computing group acknowledgement")
    void clearedMemberIgnoredForAck() {
        GroupAlert g = group();
        SubsystemAlert acked = member("camera", "reb0/temp");
        SubsystemAlert cleared = member("camera", "reb1/temp");
        acked.updateSeverity(AlertState.ALARM, "hot");
        acked.acknowledge("op", "msg");
        // Clearing the second member drops it from the acknowledgement check, so the single
        // acknowledged member is enough for the group to count as acknowledged.
        cleared.setCleared();
        g.addSubsystemAlert(acked);
        g.addSubsystemAlert(cleared);

        Assertions.assertTrue(g.isAcknowledged());
    }

    @Test
    @DisplayName("a group is cleared only when ALL members are cleared")
    void clearedOnlyWhenAllCleared() {
        GroupAlert g = group();
        SubsystemAlert a = member("camera", "reb0/temp");
        SubsystemAlert b = member("camera", "reb1/temp");
        a.updateSeverity(AlertState.ALARM, "hot");
        b.updateSeverity(AlertState.ALARM, "hot");
        g.addSubsystemAlert(a);
        g.addSubsystemAlert(b);

        // Unlike acknowledgement, clearing counts every member, so one uncleared member keeps the
        // group uncleared.
        Assertions.assertFalse(g.isCleared());
        a.setCleared();
        Assertions.assertFalse(g.isCleared(), "only one cleared");
        b.setCleared();
        Assertions.assertTrue(g.isCleared(), "both cleared");
    }

    @Test
    @DisplayName("group severity is the max over non-cleared members")
    void severityIsMaxOfNonCleared() {
        GroupAlert g = group();
        SubsystemAlert warn = member("camera", "reb0/temp");
        SubsystemAlert alarm = member("camera", "reb1/temp");
        warn.updateSeverity(AlertState.WARNING, "warm");
        alarm.updateSeverity(AlertState.ALARM, "hot");
        g.addSubsystemAlert(warn);
        g.addSubsystemAlert(alarm);

        // The maximum of WARNING and ALARM is ALARM; once the ALARM member is cleared it leaves
        // the computation and WARNING remains.
        Assertions.assertEquals(AlertState.ALARM, g.getSeverity());

        // After the hot member clears, max falls back to the remaining WARNING.
        alarm.setCleared();
        Assertions.assertEquals(AlertState.WARNING, g.getSeverity());
    }

    @Test
    @DisplayName("getAcknowledgedBy collects the set of acknowledgers across non-cleared members")
    void acknowledgedByCollectsUsers() {
        GroupAlert g = group();
        SubsystemAlert a = member("camera", "reb0/temp");
        SubsystemAlert b = member("camera", "reb1/temp");
        a.updateSeverity(AlertState.ALARM, "hot");
        b.updateSeverity(AlertState.ALARM, "hot");
        // Both members are acknowledged by the same user, and the expected "[alice]" shows
        // duplicates collapsing to one entry in a bracketed list.
        a.acknowledge("alice", "msg");
        b.acknowledge("alice", "msg");
        g.addSubsystemAlert(a);
        g.addSubsystemAlert(b);

        String by = g.getAcknowledgedBy();
        Assertions.assertEquals("[alice]", by);
    }

    @Test
    @DisplayName("toAlertNotification collapses the group into a single notification")
    void toAlertNotificationCollapsesGroup() {
        GroupAlert g = group();
        SubsystemAlert a = member("camera", "reb0/temp");
        SubsystemAlert b = member("camera", "reb1/temp");
        a.updateSeverity(AlertState.ALARM, "hot");
        b.updateSeverity(AlertState.WARNING, "warm");
        a.acknowledge("op", "msg");
        g.addSubsystemAlert(a);
        g.addSubsystemAlert(b);

        // Without a mapper, the group's ALARM (the higher of ALARM and WARNING) becomes
        // ALARM_SERIOUS for both current and maximum severity. The notification is not
        // acknowledged because b, which is not cleared, was never acknowledged.
        AlertNotification n = g.toAlertNotification();
        Assertions.assertEquals("camera-temp", n.getAlertId());
        Assertions.assertEquals(GenericAlertSeverity.ALARM_SERIOUS, n.getSeverity());
        Assertions.assertEquals(GenericAlertSeverity.ALARM_SERIOUS, n.getMaxSeverity());
        Assertions.assertFalse(n.isAcknowledged(), "group is not acked while b is unacked");
        Assertions.assertFalse(n.isCleared());
    }

    @Test
    @DisplayName("toAlertNotification on a fully cleared group is cleared and (vacuously) acknowledged")
    void toAlertNotificationClearedGroup() {
        GroupAlert g = group();
        SubsystemAlert a = member("camera", "reb0/temp");
        a.updateSeverity(AlertState.ALARM, "hot");
        a.setCleared();
        g.addSubsystemAlert(a);

        // The only member is cleared, so the group is cleared and its severity, taken over no
        // uncleared members, is NOMINAL.
        AlertNotification n = g.toAlertNotification();
        Assertions.assertTrue(n.isCleared());
        Assertions.assertEquals(GenericAlertSeverity.NOMINAL, n.getSeverity());
    }

    @Test
    @DisplayName("with no mapper (null), ALARM maps to ALARM_SERIOUS - the default is unchanged")
    void noMapperUsesDefaultAlarmSerious() {
        // The two-argument constructor supplies no mapper, so the default mapping applies.
        GroupAlert g = group(); // constructed via the 2-arg convenience ctor
        SubsystemAlert a = member("camera", "reb0/temp");
        a.updateSeverity(AlertState.ALARM, "hot");
        g.addSubsystemAlert(a);
        Assertions.assertEquals(GenericAlertSeverity.ALARM_SERIOUS, g.toAlertNotification().getSeverity());
    }

    @Test
    @DisplayName("an injected mapper can raise the group's ALARM to ALARM_CRITICAL")
    void injectedMapperRaisesToCritical() {
        AlertSeverityMapper mapper = new AlertSeverityMapper();
        // The rule names the group id and maps the AlertState ALARM to GenericAlertSeverity
        // ALARM_CRITICAL, overriding the default ALARM_SERIOUS.
        mapper.setSeverityRules(new java.util.ArrayList<>(List.of("camera-temp -> ALARM:ALARM_CRITICAL")));
        GroupAlert g = new GroupAlert("camera-temp", "Camera temperature", mapper);
        SubsystemAlert a = member("camera", "reb0/temp");
        a.updateSeverity(AlertState.ALARM, "hot");
        g.addSubsystemAlert(a);

        AlertNotification n = g.toAlertNotification();
        // Both the current and the maximum severity go through the injected mapper.
        Assertions.assertEquals(GenericAlertSeverity.ALARM_CRITICAL, n.getSeverity());
        Assertions.assertEquals(GenericAlertSeverity.ALARM_CRITICAL, n.getMaxSeverity());
    }
}
