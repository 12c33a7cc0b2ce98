package org.galvirio.ccs.subsystems.fcs.common;

import org.galvirio.ccs.subsystems.fcs.FcsEnumerations;
import org.galvirio.ccs.subsystems.fcs.simulation.ErrorState;
import org.galvirio.ccs.subsystems.fcs.simulation.RunningState;
import org.galvirio.ccs.subsystems.fcs.simulation.StopState;

/**
 * This class is an example of the State design pattern. The states of Motors
 * (Engines) are built on this pattern: 1 abstract state: EngineState, 3
 * concrete states: RunningState, StopState, ErrorState, 1 abstract type:
 * Motor (has an EngineState).
 *
 * No longer used but kept in order to remember the design pattern.
 */
@Deprecated
public interface EngineState {

    /**
     * The three states are single instances shared by every motor, so a state must hold no
     * per-motor data; each call receives the Motor it acts on instead.
     */
    public static final EngineState RUNNING = new RunningState();

    public static final EngineState STOP = new StopState();

    public static final EngineState ERROR = new ErrorState();

    /**
     * Callers switch a motor's state through these three methods rather than by calling
     * setEngineState directly.
     */
    public abstract String go(Motor motor, double distance, FcsEnumerations.RunningWay way);

    public abstract String stop(Motor motor);

    public abstract String error(Motor motor);

    /**
     * Computes the displacement of the motor for the given time and direction.
     *
     * @param motor
     * @param deltaTime
     * @param way
     * @return
     */
    public abstract double computeDisplacement(Motor motor, double deltaTime, FcsEnumerations.RunningWay way);

}
