package org.galvirio.ccs.subsystems.shutter.interfaces;

import java.util.List;

/**
 * Interface for the listening Hall sensor data
 *
 */
public interface HallSensorListener {

    /**
     * Information of a particular transition
     * @param ht 
     */
    public void hallSensorTransition(HallTransition ht);

    /**
     * Hall sensor information for a certain time represented by a list
     * @param h 
     */
    public void hallSensorDataReady(List<HallTransition> h);

}
