package org.galvirio.ccs.subsystems.shutter.interfaces;

/**
 * Interface give the position of the motor at a particular time
 *
 */
public interface BladePosition {
    
    /**
     * In mm.
     * @return 
     */
    public float getPosition();
    
    /**
     * Relative position of the blade, fully closed = 0 , fully open = 1.
     * @return 
     */
    public float getRelPosition();

    /**
     * Time of this data in nanosecond.
     * @return
     */
    public long getTime();

}
