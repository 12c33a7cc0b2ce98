package org.galvirio.ccs.subsystems.shutter.interfaces;

/**
 * Interface to the user class to know when a final information for the execution of the blade set is ready
 *
 */
public interface MovementHistoryListener {

    /**
     * Get the information related to the blade set configuration and movement
     * @param h 
     */
    public void movementHistoryFinalized(MovementHistory h);

    /**
     * Intermediate update on the movement when hall sensor data is updated.
     * @param h 
     */
    public void movementHistoryUpdated(MovementHistory h);

}
