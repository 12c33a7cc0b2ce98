/*
 * Checks that the lookup refuses a node with a key that is already used under the same parent. It
 * also checks that the lookup refuses a node instance that is already registered, including the
 * top node.
 */
package org.galvirio.ccs.description;

import org.junit.Assert;
import org.junit.Test;

public class ComponentLookupTest {

    @Test
    public void testUniquePath() throws Exception {
        ComponentNode topNode = new ComponentNode("top", new Object());
        ComponentLookup lookup = new ComponentLookup(topNode);
        ComponentNode a = new ComponentNode("a", new Object());
        ComponentNode a_again = new ComponentNode("a", new Object());
        lookup.addComponentNodeToLookup(topNode, a);
        try {
            lookup.addComponentNodeToLookup(topNode, a_again);
            // This is reached only if the second "a" key was accepted, and it fails the test.
            Assert.assertTrue(false);
        } catch (Exception e) {
            // should happen
        }
    }

    @Test
    public void testUniqueComponent() throws Exception {
        ComponentNode topNode = new ComponentNode("top", new Object());
        ComponentLookup lookup = new ComponentLookup(topNode);
        ComponentNode a = new ComponentNode("a", new Object());
        lookup.addComponentNodeToLookup(topNode, a);
        try {
            // The same node instance is registered again under the same parent.
            lookup.addComponentNodeToLookup(topNode, a);
            Assert.assertTrue(false);
        } catch (Exception e) {
            // should happen
        }
        try {
            // The top node, which the constructor registered, is added as its own child.
            lookup.addComponentNodeToLookup(topNode, topNode);
            Assert.assertTrue(false);
        } catch (Exception e) {
            // should happen
        }

    }
}
