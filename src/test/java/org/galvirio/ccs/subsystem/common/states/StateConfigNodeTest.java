/*
 * Each test builds TestNode with a state and a callback that counts, asserts or is null, then
 * calls setParameterBulk or addPerStateNodes and checks the fields, the callback count and the
 * registrations. The tests expect setParameterBulk to hand its map to applyChanged. They also
 * expect it to call the callback once with the node's own state.
 */
package org.galvirio.ccs.subsystem.common.states;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.junit.Assert;
import org.junit.Test;
import org.galvirio.ccs.description.ComponentLookup;
import org.galvirio.ccs.description.ComponentNode;

/**
 * Drives a minimal enum-keyed {@link StateConfigNode} subclass to pin the
 * shared plumbing: bulk-change application, the state-changed
 * callback, the state getter, and per-state node registration.
 */
public class StateConfigNodeTest {

    /** Minimal concrete node keyed by {@link BulkPowerState} with two Double fields. */
    private static final class TestNode extends StateConfigNode<BulkPowerState> {
        static final String MIN = "min";
        static final String MAX = "max";
        /**
         * These fields start as null, so a field that a change map never names stays null, which
         * onlyChangedFieldsAreApplied relies on.
         */
        volatile Double min;
        volatile Double max;

        TestNode(BulkPowerState state, Consumer<BulkPowerState> onChanged) {
            super(state, onChanged);
        }

        @Override
        protected void applyChanged(Map<String, Object> params)
        {
            // This tests whether the key is present rather than whether its value is non-null, so
            // a key mapped to null would clear the field.
            if (params.containsKey(MIN)) {
                // The cast throws ClassCastException for a value of another type, such as an
                // Integer.
                min = (Double) params.get(MIN);
            }
            if (params.containsKey(MAX)) {
                max = (Double) params.get(MAX);
            }
        }
    }

    @Test
    public void bulkChangeAppliesFieldsThenNotifiesOnce()
    {
        AtomicInteger notifications = new AtomicInteger();
        // Besides counting calls, the callback checks that it receives this node's own state,
        // BPF3.
        TestNode node = new TestNode(BulkPowerState.BPF3, s -> {
            notifications.incrementAndGet();
            Assert.assertEquals(BulkPowerState.BPF3, s);
        });

        Map<String, Object> change = new HashMap<>();
        // Both keys go in one map, so a count of 2 instead of 1 would show one notification per
        // field.
        change.put(TestNode.MIN, -36.3);
        change.put(TestNode.MAX, 1.7);

        node.setParameterBulk(change);

        Assert.assertEquals("a multi-field bulk change notifies exactly once",
                1, notifications.get());
        Assert.assertEquals(Double.valueOf(-36.3), node.min);
        Assert.assertEquals(Double.valueOf(1.7), node.max);
    }

    @Test
    public void onlyChangedFieldsAreApplied()
    {
        TestNode node = new TestNode(BulkPowerState.BPF0, s -> {
        });
        // Map.of gives an immutable single-entry map, so only MIN may change.
        node.setParameterBulk(Map.of(TestNode.MIN, -10.0));

        Assert.assertEquals(Double.valueOf(-10.0), node.min);
        Assert.assertNull("an absent parameter must be left untouched", node.max);
    }

    @Test
    public void nullCallbackIsTolerated()
    {
        // This test passes just by not throwing while it applies the change with no callback.
        TestNode node = new TestNode(BulkPowerState.BPF1, null);
        node.setParameterBulk(Map.of(TestNode.MIN, -18.0));
        Assert.assertEquals(Double.valueOf(-18.0), node.min);
    }

    @Test
    public void getStateReturnsTheAssociatedState()
    {
        Assert.assertSame(BulkPowerState.BPF5, new TestNode(BulkPowerState.BPF5, null).getState());
    }

    @Test
    public void addPerStateNodesCreatesOnePerValueAndRegistersThem()
    {
        Object parent = new Object();
        // The parent object is the root of the lookup, so nodes added under it can be found by
        // getComponentNodeForObject.
        ComponentLookup lookup = new ComponentLookup(new ComponentNode("root", parent));

        // The factory is called with each BulkPowerState value, and every node it makes has a null
        // callback.
        Map<BulkPowerState, TestNode> nodes = StateConfigNode.addPerStateNodes(lookup, parent, BulkPowerState.class, s -> new TestNode(s, null));

        Assert.assertEquals("one node per enum value", BulkPowerState.values().length, nodes.size());
        for (BulkPowerState state : BulkPowerState.values()) {
            TestNode node = nodes.get(state);
            Assert.assertSame("node is keyed by its own state", state, node.getState());
            Assert.assertTrue("node was registered in the component tree",
                    lookup.getComponentNodeForObject(node) != null);
        }
    }
}
