package org.galvirio.ccs.subsystems.fcs.singlefiltertest;

import org.galvirio.ccs.command.annotations.Command;

/**
 * A simulated digital input module of the single-filter test: its input word is the one the
 * simulation sets (the rails sensors at the trucks' position, the latches' sensors as their
 * motors move them).
 */
public class SimuCompactIO extends CompactIO {

    private volatile int simulatedValue;

    /** The inputs of the latches' filter presence sensors. */
    private int[] filterPresenceInputs = {2, 5};

    public SimuCompactIO(int nodeID, String serialNB) {
        super(nodeID, serialNB);
    }

    @Override
    public int readNewValue() {
        value = simulatedValue;
        return value;
    }

    @Command(type = Command.CommandType.ACTION, level = 1, description = "Sets the simulated input word")
    public void setHexaValue(int value) {
        simulatedValue = value;
    }

    /** Sets one input (0 to 7) of the simulated word. */
    public synchronized void simulateInput(int input, boolean on) {
        simulatedValue = on ? simulatedValue | (1 << input) : simulatedValue & ~(1 << input);
    }

    /** Sets the filter presence sensors of both latches: on for 1, off for 0. */
    public void simulateFilterPresenceInLatches(int value) {
        for (int input : filterPresenceInputs) {
            simulateInput(input, value == 1);
        }
    }

    public boolean isInputOn(int input) {
        return (simulatedValue >> input & 1) == 1;
    }
}
