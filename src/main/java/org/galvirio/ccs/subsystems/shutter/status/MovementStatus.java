/*
 * Reports an index, a completion flag and a movement history as a bus status; all three are fixed
 * at construction and exposed through getters.
 */
package org.galvirio.ccs.subsystems.shutter.status;

import org.galvirio.ccs.bus.Status;
import org.galvirio.ccs.subsystems.shutter.interfaces.MovementHistory;

/**
 * Sends a message to report a movement state.
 */
public class MovementStatus extends Status {
    
    private MovementHistory history;
    private int index;
    private boolean movementComplete;

    public MovementStatus(int index, boolean movementComplete, MovementHistory history) {
        this.index = index;
        this.movementComplete = movementComplete;
        this.history = history;
    }

    public int getIndex() {
        return index;
    }

    public MovementHistory getHistory() {
        return history;
    }

    /**
     * Returns the flag as passed in; nothing here checks it against the history.
     */
    public boolean isMovementComplete() {
        return movementComplete;
    }
    
}
