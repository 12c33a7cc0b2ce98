package org.galvirio.ccs.subsystems.shutter.interfaces;

/**
 * Interface give information related to the Hall sensor read outs
 *
 */
public interface HallTransition {

    /**
     * Time in nanosecond of this information
     * @return
     */
    public long getTransitionTime();

    /**
     * Id of the sensor, mostly 1 or 2
     * @return
     */
    public int getSensorId();

    /**
     * Boolean to be true for open event (marker that passes the sensor)
     * @return
     */
    public boolean isOpen();

    /**
     * True if it is the reverse movement
     * @return
     */
    public boolean isReverse();

    /**
     * Position of this transition
     * @return
     */
    public float getPosition();

    /**
     * Relative position of this transition, 0 for fully closed and 1 for fully open.
     * @return 
     */
    public float getRelPosition();

}
