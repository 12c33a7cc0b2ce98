/*
 * Building the unknownReference description must fail with an IllegalArgumentException whose
 * message names the missing reference "nowhere".
 */
package org.galvirio.ccs.description;

import org.junit.Assert;
import org.junit.Test;

public class UnknownReferenceTest {

    @Test
    public void referenceToNoNodeFails() {
        try {
            ComponentNodeBuilder.buildComponentNode("unknownReference");
            Assert.fail("a reference to no node must fail the build");
        } catch (IllegalArgumentException e) {
            Assert.assertTrue(e.getMessage(), e.getMessage().contains("\"nowhere\" names no node"));
        }
    }
}
