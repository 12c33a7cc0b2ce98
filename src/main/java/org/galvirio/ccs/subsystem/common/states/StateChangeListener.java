package org.galvirio.ccs.subsystem.common.states;

import org.galvirio.ccs.utilities.taitime.CCSTimeStamp;

/**
 * Receives notifications of state transitions.
 */
public interface StateChangeListener<S extends Enum<?>> {

    /**
     * Called when a state transition occurs.
     *
     * @param stateTransitionTimestamp the timestamp of the state transition
     * @param oldState the state that is being departed from
     * @param newState the state that is being entered
     */
    void stateChanged(CCSTimeStamp stateTransitionTimestamp, S oldState, S newState);

}
