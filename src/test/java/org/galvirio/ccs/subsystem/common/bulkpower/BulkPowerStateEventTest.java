package org.galvirio.ccs.subsystem.common.bulkpower;

import org.junit.Assert;
import org.junit.Test;
import org.galvirio.ccs.subsystem.common.states.BulkPowerState;

/**
 * Unit tests for the value identity of {@link BulkPowerStateEvent}:
 * {@code equals/hashCode} must cover every field, including null values.
 */
public class BulkPowerStateEventTest {

    @Test
    public void equalWhenAllFieldsMatch() {
        // Two separately built events with the same state and values must be equal and must hash
        // alike.
        BulkPowerStateEvent a = new BulkPowerStateEvent(BulkPowerState.BPF2, 1.0, 2.0);
        BulkPowerStateEvent b = new BulkPowerStateEvent(BulkPowerState.BPF2, 1.0, 2.0);
        Assert.assertEquals(a, b);
        Assert.assertEquals(a.hashCode(), b.hashCode());
    }

    @Test
    public void notEqualWhenStateDiffers() {
        BulkPowerStateEvent a = new BulkPowerStateEvent(BulkPowerState.BPF2, 1.0, 2.0);
        BulkPowerStateEvent b = new BulkPowerStateEvent(BulkPowerState.BPF3, 1.0, 2.0);
        Assert.assertNotEquals(a, b);
    }

    /** Every distinguishing field must participate in equality. */
    @Test
    public void notEqualWhenAnyValueDiffers() {
        // Each variant changes exactly one value to 9.0. A field left out of equals therefore
        // fails on its own line.
        BulkPowerStateEvent base = new BulkPowerStateEvent(BulkPowerState.BPF2, 1.0, 2.0);
        Assert.assertNotEquals(base, new BulkPowerStateEvent(BulkPowerState.BPF2, 9.0, 2.0));
        Assert.assertNotEquals(base, new BulkPowerStateEvent(BulkPowerState.BPF2, 1.0, 9.0));
    }

    /** Events may carry null set-points; equality must be null-safe. */
    @Test
    public void handlesNullValues() {
        // Both set-points are null here. equals and hashCode must handle them without throwing.
        BulkPowerStateEvent allNull1 = new BulkPowerStateEvent(BulkPowerState.BPFUNKNOWN, null, null);
        BulkPowerStateEvent allNull2 = new BulkPowerStateEvent(BulkPowerState.BPFUNKNOWN, null, null);
        Assert.assertEquals(allNull1, allNull2);
        Assert.assertEquals(allNull1.hashCode(), allNull2.hashCode());

        // null vs non-null differs.
        Assert.assertNotEquals(allNull1, new BulkPowerStateEvent(BulkPowerState.BPFUNKNOWN, 1.0, null));
        // null in only one of the two events still not equal.
        Assert.assertNotEquals(
                new BulkPowerStateEvent(BulkPowerState.BPF2, -20.0, null),
                new BulkPowerStateEvent(BulkPowerState.BPF2, -20.0, 1.5));
    }

    @Test
    public void reflexiveAndTypeSafe() {
        BulkPowerStateEvent a = new BulkPowerStateEvent(BulkPowerState.BPF0, 1.0, 2.0);
        // equals(null) must return false rather than throw, and an argument of another type, such
        // as a String, is never equal.
        Assert.assertTrue(a.equals(a));
        Assert.assertFalse(a.equals(null));
        Assert.assertFalse(a.equals("not an event"));
    }
}
