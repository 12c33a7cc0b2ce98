package org.galvirio.ccs.subsystems.fcs.singlefiltertest;

/**
 * A simulated digital input module of the mid generation's single-filter test: a
 * {@link SimuCompactIO} whose trucks motor also sets the latches' filter presence sensors.
 */
public class SimuCompactIOModule extends SimuCompactIO {

    /** The inputs of the latches' filter presence sensors. */
    private int[] filterPresenceInputs = {2, 5};

    public SimuCompactIOModule(int nodeID, String serialNB) {
        super(nodeID, serialNB);
    }

    /** Sets the filter presence sensors of both latches: on for 1, off for 0. */
    public void simulateFilterPresenceInLatches(int value) {
        for (int input : filterPresenceInputs) {
            simulateInput(input, value == 1);
        }
    }
}
