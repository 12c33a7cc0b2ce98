/*
 * State pattern for a motor. RUNNING, STOP and ERROR are shared single instances that decide how
 * go, stop and error commands act on the motor passed in, and how far it moves over a time span in
 * a given direction.
 */
package org.galvirio.ccs.subsystems.fcs.common;

import org.galvirio.ccs.subsystems.fcs.simulation.ErrorState;
import org.galvirio.ccs.subsystems.fcs.simulation.RunningState;
import org.galvirio.ccs.subsystems.fcs.simulation.StopState;

public interface EngineState {

    public static final EngineState RUNNING = new RunningState();
    public static final EngineState STOP = new StopState();
    public static final EngineState ERROR = new ErrorState();

    String go(Motor motor, double requestedPosition, RunningWay way);

    String stop(Motor motor);

    String error(Motor motor);

    double computeDisplacement(Motor motor, double timeSpan, RunningWay way);

}
