package org.galvirio.ccs.subsystems.fcs.common;

/**
 * Sensor interface for any sensor giving an integer value.
 */
public interface NumericSensor {
    
    /**
     * Implementations must support both reading and setting the integer value.
     */
    public int getValue();
    public void setValue(int value);
}
