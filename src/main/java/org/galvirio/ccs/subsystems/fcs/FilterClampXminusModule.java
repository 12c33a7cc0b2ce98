package org.galvirio.ccs.subsystems.fcs;

import org.galvirio.ccs.subsystems.fcs.common.Sensor;

/**
 * Filter clamp X-, locked when its lock sensor value lies strictly
 * between minValue and maxValue.
 * @see FilterClampModule
 */
public class FilterClampXminusModule extends FilterClampModule
{ 
    private Sensor lockSensor;
    int minValue;
    int maxValue;
    
    public FilterClampXminusModule()
        {}

    public Sensor getLockSensor()
    {
        return(lockSensor);
    }
    
    public void setLockSensor(Sensor sensor)
    {
        lockSensor = sensor;
    }

    public boolean isLocked()
    {
        // Bounds are strict: with min 10 and max 20, readings 10 and 20 are unlocked, 11 to 19
        // locked. Reads the last sensor value without refreshing it.
        if (minValue < lockSensor.getValue() && lockSensor.getValue() < maxValue)
            return(true);
        else
            return(false);
    }
}
