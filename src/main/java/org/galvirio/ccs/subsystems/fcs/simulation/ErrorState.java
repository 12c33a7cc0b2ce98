/*
 * Models a motor in error: a request to go is refused and a second error changes nothing, both
 * only returning a message, while stop puts the motor back to STOP and stamps the change time.
 */
package org.galvirio.ccs.subsystems.fcs.simulation;

import org.galvirio.ccs.subsystems.fcs.common.EngineState;
import org.galvirio.ccs.subsystems.fcs.common.Motor;
import org.galvirio.ccs.subsystems.fcs.common.RunningWay;

/** A motor in error: it does not move until it is stopped. */
public class ErrorState implements EngineState {

    @Override
    public String go(Motor motor, double requestedPosition, RunningWay way) {
        return motor.getName() + " is in error, stop it first";
    }

    @Override
    public String stop(Motor motor) {
        motor.setEngineState(STOP);
        motor.setStateChangeTime(System.currentTimeMillis());
        return motor.getName() + " stopped";
    }

    @Override
    public String error(Motor motor) {
        return motor.getName() + " is already in error";
    }

    /**
     * Zero for any time span and way, so a ticking motor in error stays where it is.
     */
    @Override
    public double computeDisplacement(Motor motor, double timeSpan, RunningWay way) {
        return 0;
    }

    @Override
    public String toString() {
        return "ERROR";
    }
}
