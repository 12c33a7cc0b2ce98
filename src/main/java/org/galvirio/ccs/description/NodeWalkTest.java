/*
 * Holds no state and declares only a public no-argument constructor.
 */
package org.galvirio.ccs.description;

public class NodeWalkTest {
    public NodeWalkTest() {
    }
}
