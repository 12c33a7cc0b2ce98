package org.galvirio.ccs.subsystem.alertdispatcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.EnumSource;

/**
 * Characterization tests for the production {@link GenericAlertSeverity} enum.
 *
 * <p>Its name and watcher-id mappings, ordinal ordering, and name-lookup
 * behaviour are pinned here.
 *
 * <p>Two things are <em>deliberately</em> captured exactly as implemented:
 * <ul>
 *   <li>{@link GenericAlertSeverity#getSeverityByName} returns the <em>first</em>
 *       declared enum constant whose {@code name()}, {@code getCcsName()} or
 *       {@code getWatcherName()} matches, so the shared ccs name {@code ALARM}
 *       resolves to {@code ALARM_SERIOUS}, while distinct names such as
 *       {@code SERIOUS} and {@code CRITICAL} resolve to their own constant.</li>
 *   <li>{@link GenericAlertSeverity#getFAKEWatcherName()} applies a deliberate
 *       severity-shifting hack, so e.g. a {@code WARNING} reports as
 *       {@code SERIOUS}.</li>
 * </ul>
 */
class GenericAlertSeverityTest {

    /**
     * Columns are the constant, ccs name, watcher name and watcher id. Ids 1 to 4 follow
     * declaration order.
     */
    @ParameterizedTest
    @CsvSource({
        "NOMINAL,       NOMINAL, NONE,     1",
        "WARNING,       WARNING, WARNING,  2",
        "ALARM_SERIOUS, ALARM,   SERIOUS,  3",
        "ALARM_CRITICAL,ALARM,   CRITICAL, 4"
    })
    @DisplayName("each severity exposes its expected ccs/watcher names and watcher id")
    void mappingsAreStable(GenericAlertSeverity sev, String ccsName, String watcherName, int watcherId) {
        assertEquals(ccsName, sev.getCcsName());
        assertEquals(watcherName, sev.getWatcherName());
        assertEquals(watcherId, sev.getWatcherId());
    }

    @Test
    @DisplayName("ordinal ordering is significant and ascending by severity")
    void ordinalOrderingIsSignificant() {
        // Reordering the constants fails this test. It would also change which constant
        // getSeverityByName returns for the shared name ALARM.
        assertTrue(GenericAlertSeverity.NOMINAL.ordinal()
                < GenericAlertSeverity.WARNING.ordinal());
        assertTrue(GenericAlertSeverity.WARNING.ordinal()
                < GenericAlertSeverity.ALARM_SERIOUS.ordinal());
        assertTrue(GenericAlertSeverity.ALARM_SERIOUS.ordinal()
                < GenericAlertSeverity.ALARM_CRITICAL.ordinal());
    }

    @ParameterizedTest
    @EnumSource(GenericAlertSeverity.class)
    @DisplayName("getSeverityForWatcherId round-trips every severity's id")
    void watcherIdRoundTrips(GenericAlertSeverity sev) {
        // Every id maps back to its own constant, so no two severities share a watcher id.
        assertSame(sev, GenericAlertSeverity.getSeverityForWatcherId(sev.getWatcherId()));
    }

    @Test
    @DisplayName("an unknown watcher id throws")
    void unknownWatcherIdThrows() {
        // 99 matches none of the ids 1 to 4 above.
        assertThrows(IllegalArgumentException.class,
                () -> GenericAlertSeverity.getSeverityForWatcherId(99));
    }

    @ParameterizedTest
    @EnumSource(GenericAlertSeverity.class)
    @DisplayName("getSeverityByName resolves each severity's own enum name")
    void byNameResolvesEnumName(GenericAlertSeverity sev) {
        assertSame(sev, GenericAlertSeverity.getSeverityByName(sev.name()));
    }

    /**
     * ALARM resolves to ALARM_SERIOUS only because that constant is declared before
     * ALARM_CRITICAL.
     */
    @ParameterizedTest
    @CsvSource({
        "WARNING, WARNING",
        "ALARM_SERIOUS, ALARM"
    })
    @DisplayName("getSeverityByName resolves by ccs/watcher name (first declared match wins)")
    void byNameResolvesAlternateNames(GenericAlertSeverity expected, String name) {
        // WARNING's ccs/watcher name is itself; ALARM_SERIOUS' ccs name is also
        // "ALARM" (shared with ALARM_CRITICAL), and the first declared match wins.
        assertSame(expected, GenericAlertSeverity.getSeverityByName(name));
    }

    @Test
    @DisplayName("getSeverityByName resolves ALARM_SERIOUS by its watcher name SERIOUS")
    void byNameResolvesWatcherName() {
        // The watcher names are distinct, so each resolves to its own constant regardless of
        // order.
        assertSame(GenericAlertSeverity.ALARM_SERIOUS,
                GenericAlertSeverity.getSeverityByName("SERIOUS"));
        assertSame(GenericAlertSeverity.ALARM_CRITICAL,
                GenericAlertSeverity.getSeverityByName("CRITICAL"));
    }

    @Test
    @DisplayName("an unknown name throws")
    void unknownNameThrows() {
        // An unmatched name throws IllegalArgumentException; it does not return null.
        assertThrows(IllegalArgumentException.class,
                () -> GenericAlertSeverity.getSeverityByName("BOGUS"));
    }

    /**
     * Each constant reports a name one step higher, and ALARM_CRITICAL wraps to NOMINAL. That is
     * not NOMINAL's own watcher name, which is NONE.
     */
    @ParameterizedTest
    @CsvSource({
        "WARNING,        SERIOUS",
        "ALARM_SERIOUS,  CRITICAL",
        "ALARM_CRITICAL, NOMINAL",
        "NOMINAL,        WARNING"
    })
    @DisplayName("getFAKEWatcherName applies the deliberate severity-shifting hack (do not 'fix')")
    void fakeWatcherNameShift(GenericAlertSeverity sev, String expectedFake) {
        assertEquals(expectedFake, sev.getFAKEWatcherName());
    }
}
