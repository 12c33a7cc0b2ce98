package org.galvirio.ccs.subsystems.fcs;

import org.galvirio.ccs.subsystems.fcs.common.Sensor;

/**
 * Filter clamp X+; lock detection is not supported yet.
 * @see FilterClampModule
 */
public class FilterClampXplusModule extends FilterClampModule
{
    Sensor lockSensor1;

    public FilterClampXplusModule()
        {}

    /**
     * updateStateWithSensors calls this, so it throws UnsupportedOperationException for this clamp
     * too.
     */
    public boolean isLocked()
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }  
}
