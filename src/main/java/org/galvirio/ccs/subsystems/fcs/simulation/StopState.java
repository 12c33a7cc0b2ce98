/*
 * Stopped state of a simulated motor. go and error switch the motor to another state and stamp the
 * change time, stop changes nothing, and the displacement is zero.
 */
package org.galvirio.ccs.subsystems.fcs.simulation;

import org.galvirio.ccs.subsystems.fcs.common.EngineState;
import org.galvirio.ccs.subsystems.fcs.common.Motor;
import org.galvirio.ccs.subsystems.fcs.common.RunningWay;

/** A stopped motor: it starts when told to go. */
public class StopState implements EngineState {

    @Override
    public String go(Motor motor, double requestedPosition, RunningWay way) {
        motor.setEngineState(RUNNING);
        motor.setStateChangeTime(System.currentTimeMillis());
        return motor.getName() + " running " + way + " to " + requestedPosition;
    }

    @Override
    public String stop(Motor motor) {
        // The state is left as it is; only a message comes back.
        return motor.getName() + " is already stopped";
    }

    @Override
    public String error(Motor motor) {
        motor.setEngineState(ERROR);
        motor.setStateChangeTime(System.currentTimeMillis());
        return motor.getName() + " in error";
    }

    @Override
    public double computeDisplacement(Motor motor, double timeSpan, RunningWay way) {
        // A stopped motor covers no distance, whatever the time span or way.
        return 0;
    }

    @Override
    public String toString() {
        return "STOP";
    }
}
