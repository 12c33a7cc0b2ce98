package org.galvirio.ccs.subsystems.fcs.singlefiltertest;

/**
 * A simulated digital input module of the mid generation's single-filter test: the
 * {@link SimuCompactIO}, as its trucks motor names it.
 */
public class SimuCompactIOModule extends SimuCompactIO {

    public SimuCompactIOModule(int nodeID, String serialNB) {
        super(nodeID, serialNB);
    }
}
