/*
 * Tests SubsystemAlert on its own: the combined id, the default state, how updateSeverity,
 * acknowledge, unacknowledge and setCleared move current severity, highest severity, cause,
 * acknowledger and cleared flag, and that equality, hashing and ordering depend only on the
 * combined id.
 */
package org.galvirio.ccs.subsystem.alertdispatcher.ccs;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;
import org.galvirio.ccs.bus.states.AlertState;

/**
 * Unit tests for {@link SubsystemAlert}: per-alert state transitions and the {@code fullAlertId}
 * identity / equality semantics.
 */
class SubsystemAlertTest {

    /**
     * The alert id contains its own slash, which carries through into the combined id.
     */
    private static SubsystemAlert alert() {
        return new SubsystemAlert("camera", "reb0/temp", "Reb0 temperature");
    }

    @Test
    @DisplayName("fullAlertId is subsystemName/alertId")
    void fullAlertId() {
        // The subsystem name and the alert id are joined with a slash, and the alert id's inner
        // slash is kept as is.
        Assertions.assertEquals("camera/reb0/temp", alert().getFullAlertId());
    }

    @Test
    @DisplayName("a fresh alert is NOMINAL, not acknowledged, not cleared")
    void freshDefaults() {
        SubsystemAlert a = alert();
        Assertions.assertEquals(AlertState.NOMINAL, a.getSeverity());
        Assertions.assertEquals(AlertState.NOMINAL, a.getHighestSeverity());
        Assertions.assertFalse(a.isAcknowledged());
        Assertions.assertFalse(a.isCleared());
    }

    @Test
    @DisplayName("updateSeverity sets current severity, bumps highest, and records cause")
    void updateSeverityTracksHighest() {
        SubsystemAlert a = alert();
        a.updateSeverity(AlertState.ALARM, "too hot");
        Assertions.assertEquals(AlertState.ALARM, a.getSeverity());
        Assertions.assertEquals(AlertState.ALARM, a.getHighestSeverity());
        Assertions.assertEquals("too hot", a.getCause());

        // Lowering the current severity does not lower the sticky highest.
        a.updateSeverity(AlertState.WARNING, "cooling");
        Assertions.assertEquals(AlertState.WARNING, a.getSeverity());
        Assertions.assertEquals(AlertState.ALARM, a.getHighestSeverity());
    }

    @Test
    @DisplayName("acknowledge records the user and clears the cleared flag")
    void acknowledge() {
        SubsystemAlert a = alert();
        // Acknowledging works even while the alert is still at its NOMINAL default; no raise is
        // needed first.
        a.acknowledge("operator", "looking into it");
        Assertions.assertTrue(a.isAcknowledged());
        Assertions.assertEquals("operator", a.getAcknowledgedBy());
        Assertions.assertFalse(a.isCleared());
    }

    @Test
    @DisplayName("unacknowledge clears the ack and the acknowledger")
    void unacknowledge() {
        SubsystemAlert a = alert();
        a.acknowledge("operator", "msg");
        a.unacknowledge();
        Assertions.assertFalse(a.isAcknowledged());
        // After unacknowledge, the acknowledger reads as an empty string, not null.
        Assertions.assertEquals("", a.getAcknowledgedBy());
    }

    @Test
    @DisplayName("setCleared() resets everything to baseline, including the sticky highestSeverity")
    void setClearedResetsHistory() {
        SubsystemAlert a = alert();
        a.updateSeverity(AlertState.ALARM, "too hot");
        a.acknowledge("operator", "msg");

        // Unlike updateSeverity, setCleared also resets the highest severity and the cause, so a
        // cleared alert carries no history from before the clear.
        a.setCleared();
        Assertions.assertTrue(a.isCleared());
        Assertions.assertFalse(a.isAcknowledged());
        Assertions.assertEquals("", a.getAcknowledgedBy());
        Assertions.assertEquals(AlertState.NOMINAL, a.getSeverity());
        // The sticky highest severity is reset as well.
        Assertions.assertEquals(AlertState.NOMINAL, a.getHighestSeverity());
        Assertions.assertEquals("", a.getCause());
    }

    @Test
    @DisplayName("updateSeverity after clearing un-clears the alert")
    void updateSeverityUnclears() {
        SubsystemAlert a = alert();
        a.setCleared();
        // Any severity update after clearing, even to WARNING, turns the cleared flag back off.
        a.updateSeverity(AlertState.WARNING, "back");
        Assertions.assertFalse(a.isCleared());
    }

    @Test
    @DisplayName("equality and ordering are by fullAlertId only")
    void equalityByFullAlertId() {
        SubsystemAlert a = alert();
        SubsystemAlert sameId = new SubsystemAlert("camera", "reb0/temp", "different description");
        SubsystemAlert otherId = new SubsystemAlert("camera", "reb1/temp", "Reb0 temperature");

        // Severity/ack state must NOT affect equality.
        a.updateSeverity(AlertState.ALARM, "hot");

        Assertions.assertEquals(a, sameId);
        Assertions.assertEquals(a.hashCode(), sameId.hashCode());
        Assertions.assertNotEquals(a, otherId);

        Assertions.assertEquals(0, a.compareTo(sameId));
        // The ordering follows the combined id, so "camera/reb0/temp" sorts before
        // "camera/reb1/temp".
        Assertions.assertTrue(a.compareTo(otherId) < 0);
    }
}
