/*
 * Carries an index and a Hall transition as a bus status; both are set once in the constructor and
 * then only read back.
 */
package org.galvirio.ccs.subsystems.shutter.status;

import org.galvirio.ccs.bus.Status;
import org.galvirio.ccs.subsystems.shutter.interfaces.HallTransition;

/**
 * Sends a message to report a Hall transition.
 */
public class HallTransitionStatus extends Status {
    
    private HallTransition transition;
    private int index;

    public HallTransitionStatus(int index, HallTransition transition) {
        this.index = index;
        this.transition = transition;
    }

    public int getIndex() {
        return index;
    }

    public HallTransition getTransition() {
        return transition;
    }
    
}
