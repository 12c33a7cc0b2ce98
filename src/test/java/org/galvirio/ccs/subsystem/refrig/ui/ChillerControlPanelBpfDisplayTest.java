/*
 * Exercises the static ChillerControlPanel.bpfResponseText, which turns a ChillerControlState's
 * latch state, response state and cause into one display string, or null. Each test builds a fresh
 * state through the state helper and checks the exact text it expects. Together they pin the order
 * of precedence, the "NAME (cause)" format and the null result when nothing is set.
 */
package org.galvirio.ccs.subsystem.refrig.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.galvirio.ccs.subsystem.refrig.constants.BpfLatchState;
import org.galvirio.ccs.subsystem.refrig.constants.BpfResponseState;
import org.galvirio.ccs.subsystem.refrig.data.ChillerControlState;

/**
 * The BPF response line must not read as healthy while the latch state says
 * the BPF is latched. The latch state, when present and not CLEARED, outranks
 * the response state; otherwise the response state is shown.
 */
public class ChillerControlPanelBpfDisplayTest {

    /**
     * Sets all three fields, nulls included, so each test fixes every input that bpfResponseText
     * reads.
     */
    private static ChillerControlState state(final BpfLatchState latch,
            final BpfResponseState response,
            final String cause) {
        final ChillerControlState cs = new ChillerControlState();
        cs.setBpfLatchState(latch);
        cs.setBpfResponseState(response);
        cs.setBpfResponseCause(cause);
        return cs;
    }

    @Test
    public void nothingPublishedHidesTheLine() {
        // Explicit nulls and a default-constructed state must both give null, the value that hides
        // the line.
        assertNull(ChillerControlPanel.bpfResponseText(
                state(null, null, null)));
        assertNull(ChillerControlPanel.bpfResponseText(new ChillerControlState()));
    }

    @Test
    public void latchOutranksPauseAndUnknownIntent() {
        // neither PAUSED nor INTENT_UNKNOWN relabels a latched line
        assertEquals("LATCHED (PRESSURE_LIMIT)",
                ChillerControlPanel.bpfResponseText(
                        state(BpfLatchState.LATCHED, BpfResponseState.PAUSED,
                                "PRESSURE_LIMIT")));
        assertEquals("LATCHED (PRESSURE_LIMIT)",
                ChillerControlPanel.bpfResponseText(
                        state(BpfLatchState.LATCHED, BpfResponseState.INTENT_UNKNOWN,
                                "PRESSURE_LIMIT")));
    }

    @Test
    public void activeLatchDoesNotReadAsHealthy() {
        // an ACTIVE latch reads as latched even when the response state is ACTIVE
        final String text = ChillerControlPanel.bpfResponseText(
                state(BpfLatchState.ACTIVE, BpfResponseState.ACTIVE, "PRESSURE_LIMIT"));

        // An ACTIVE latch is written with the word LATCHED, not ACTIVE, so the healthy-looking
        // response name never reaches the text.
        assertEquals("LATCHED (PRESSURE_LIMIT)", text);
    }

    @Test
    public void clearedLatchFallsThroughToResponseState() {
        // A CLEARED latch is skipped, so PAUSED with cause "operator" is shown as its name
        // followed by the cause in parentheses.
        assertEquals("PAUSED (operator)",
                ChillerControlPanel.bpfResponseText(
                        state(BpfLatchState.CLEARED, BpfResponseState.PAUSED, "operator")));
        // A null cause leaves the bare response name.
        assertEquals("ACTIVE",
                ChillerControlPanel.bpfResponseText(
                        state(BpfLatchState.CLEARED, BpfResponseState.ACTIVE, null)));
    }

    @Test
    public void pauseOutranksUnknownIntent() {
        assertEquals("PAUSED (panel divergence)", ChillerControlPanel.bpfResponseText(
                state(null, BpfResponseState.PAUSED, "panel divergence")));
    }

    @Test
    public void unknownIntentIsSpacedAndUncaused() {
        // INTENT_UNKNOWN is shown with a space in place of the underscore, and its cause is
        // dropped even when it is non-empty.
        assertEquals("INTENT UNKNOWN", ChillerControlPanel.bpfResponseText(
                state(null, BpfResponseState.INTENT_UNKNOWN, "ignored")));
    }

    @Test
    public void absentCauseAddsNoParentheses() {
        assertEquals("LATCHED", ChillerControlPanel.bpfResponseText(
                state(BpfLatchState.LATCHED, null, null)));
        // An empty cause is treated like a null one, so no empty parentheses appear.
        assertEquals("LATCHED", ChillerControlPanel.bpfResponseText(
                state(BpfLatchState.LATCHED, null, "")));
    }
}
