package org.galvirio.ccs.subsystems.shutter.interfaces;

/**
 * Interface the blade set
 *
 */
public interface BladeSet {
    
    /**
     * Current position of the blade
     * @return 
     */
    public float getCurrentPosition();
    
    /**
     * Main command to drive to a certain position
     * @param targetPosition
     * @param moveTimeSeconds
     * @throws IllegalArgumentException
     */
    public void moveToPosition(float targetPosition, float moveTimeSeconds) throws IllegalArgumentException;
    
    /**
     * Start of the listening for movement history
     * @param l 
     */
    public void addMovementHistoryListener(MovementHistoryListener l);

    /**
     * Stop of the listening for movement history
     * @param l 
     */
    public void removeMovementHistoryListener(MovementHistoryListener l);

    /**
     * Start of the listening for hall sensors data
     * @param l 
     */
    public void addHallSensorListener(HallSensorListener l);

    /**
     * Stop of the listening for hall sensors data
     * @param l 
     */
    public void removeHallSensorListener(HallSensorListener l);

    /**
     * To properly construct identify this blade
     * @param index 
     */
    void setIndex(int index);

    /**
     * To properly construct identify this blade
     * @return 
     */
    int getIndex();

    /**
     * Get the configuration of this blade set
     * @return 
     */
    BladeSetConfiguration getBladeSetConfiguration();
}
