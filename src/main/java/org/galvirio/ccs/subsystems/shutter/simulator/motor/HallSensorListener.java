package org.galvirio.ccs.subsystems.shutter.simulator.motor;

import org.galvirio.ccs.subsystems.shutter.common.HallTransitionImpl;

/**
 * This interface enables listeners of Hall sensor transitions.
 */
public interface HallSensorListener {

    /**
     * Called once for each simulated Hall sensor transition as it is crossed.
     */
    void hallSensorTransition(HallTransitionImpl h);
}
