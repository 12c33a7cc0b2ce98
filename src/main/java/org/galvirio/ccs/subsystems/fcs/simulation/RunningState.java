package org.galvirio.ccs.subsystems.fcs.simulation;

import org.galvirio.ccs.subsystems.fcs.common.EngineState;
import org.galvirio.ccs.subsystems.fcs.common.Motor;
import org.galvirio.ccs.subsystems.fcs.common.RunningWay;

/** A running motor: it moves at its nominal velocity until it stops. */
public class RunningState implements EngineState {

    @Override
    public String go(Motor motor, double requestedPosition, RunningWay way) {
        return motor.getName() + " is already running";
    }

    @Override
    public String stop(Motor motor) {
        motor.setEngineState(STOP);
        motor.setStateChangeTime(System.currentTimeMillis());
        return motor.getName() + " stopped at " + motor.getPosition();
    }

    @Override
    public String error(Motor motor) {
        motor.setEngineState(ERROR);
        motor.setStateChangeTime(System.currentTimeMillis());
        return motor.getName() + " in error";
    }

    /** The way the motor goes at its nominal velocity for the time span, in seconds. */
    @Override
    public double computeDisplacement(Motor motor, double timeSpan, RunningWay way) {
        double d = motor.getNominalVelocity() * timeSpan;
        return way == RunningWay.NEGATIVE ? -d : d;
    }

    @Override
    public String toString() {
        return "RUNNING";
    }
}
