/*
 * Simulates a carousel motor as a ticking module: move records a way, an angle left to turn and a
 * wrapped target, but only once the current engine state has agreed to run, and each tick then
 * turns the motor by its nominal velocity times the tick period until that angle is used up.
 * Positions wrap between the minimal and maximal positions, and the engine state objects switch
 * the state back through setEngineState.
 */
package org.galvirio.ccs.subsystems.fcs.simulation;

import org.galvirio.ccs.framework.Module;
import org.galvirio.ccs.subsystems.fcs.common.EngineState;
import org.galvirio.ccs.subsystems.fcs.common.Motor;
import org.galvirio.ccs.subsystems.fcs.common.RunningWay;

/**
 * A simulated carousel motor: told to move, it runs at its nominal velocity (degrees a second),
 * one step each tick, until it has turned the angle asked; its position stays between its
 * minimal and maximal positions (0 and 360 by default), turning over from one to the other.
 */
public class SimuCarouselMotor extends Module implements Motor {

    private static final long serialVersionUID = 1L;

    private String serialNumber = "simulated";
    private double maximalVelocity = 72;
    private double nominalVelocity = 36;
    private volatile double position;
    private volatile EngineState engineState = EngineState.STOP;
    private volatile long stateChangeTime = System.currentTimeMillis();
    private volatile double requiredPosition;
    private double minimalPosition = 0;
    private double maximalPosition = 360;
    private RunningWay way = RunningWay.POSITIVE;
    private double remaining;
    private double target;

    public SimuCarouselMotor() {
        super(100);
    }

    @Override
    public synchronized void move(double angle, RunningWay runningWay) {
        // The state object decides: in error the go is refused and nothing below runs; a motor
        // already running passes the check too, so a new move replaces its way, angle and target.
        engineState.go(this, requiredPosition, runningWay);
        if (engineState == EngineState.RUNNING) {
            way = runningWay;
            remaining = angle;
            // For example, at 350 turning 30 degrees the positive way gives 380, wrapped to 20.
            target = wrap(runningWay == RunningWay.POSITIVE ? position + angle : position - angle);
        }
    }

    /** Moves to the position, the shorter way round being not sought. */
    @Override
    public void move(double position) {
        setRequiredPosition(position);
        // The sign of the raw difference picks the way: at 350, move(10) turns 340 degrees the
        // negative way rather than 20 the positive way.
        double d = position - this.position;
        move(Math.abs(d), d >= 0 ? RunningWay.POSITIVE : RunningWay.NEGATIVE);
    }

    @Override
    public synchronized void tick() {
        if (engineState != EngineState.RUNNING) {
            return;
        }
        // Absolute value, because the running state returns a negative displacement for the
        // negative way. At 36 degrees a second and a 0.1 s period each step is 3.6, so a 30 degree
        // turn takes eight steps to 28.8, and the ninth, bigger than the 1.2 left, snaps to the
        // target and stops.
        double d = Math.abs(engineState.computeDisplacement(this, tickMillis / 1000.0, way));
        if (d >= remaining) {
            // Setting the target instead of adding the step keeps the last step from overshooting.
            position = target;
            remaining = 0;
            engineState.stop(this);
        } else {
            remaining -= d;
            incrementPosition(way == RunningWay.POSITIVE ? d : -d);
        }
    }

    /** Stops the motor (not the module's ticks). */
    @Override
    public synchronized void stop() {
        // Leaves the state change to the state object and clears the angle left; from error this
        // brings the motor back to STOP.
        engineState.stop(this);
        remaining = 0;
    }

    @Override
    public void incrementPosition(double increment) {
        position = wrap(position + increment);
    }

    /**
     * Shifts by one span at most: with 0 and 360, 365 becomes 5 and -10 becomes 350.
     */
    private double wrap(double p) {
        if (p >= maximalPosition) {
            p = p - (maximalPosition - minimalPosition);
        }
        if (p < minimalPosition) {
            p = p + (maximalPosition - minimalPosition);
        }
        return p;
    }

    @Override
    public String getSerialNumber() {
        return serialNumber;
    }

    @Override
    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    @Override
    public double getMaximalVelocity() {
        return maximalVelocity;
    }

    @Override
    public void setMaximalVelocity(double velocity) {
        this.maximalVelocity = velocity;
    }

    @Override
    public double getNominalVelocity() {
        return nominalVelocity;
    }

    @Override
    public void setNominalVelocity(double velocity) {
        this.nominalVelocity = velocity;
    }

    @Override
    public double getPosition() {
        return position;
    }

    @Override
    public void setEngineState(EngineState state) {
        this.engineState = state;
    }

    @Override
    public EngineState getEngineState() {
        return engineState;
    }

    @Override
    public void setStateChangeTime(long t) {
        this.stateChangeTime = t;
    }

    @Override
    public long getStateChangeTime() {
        return stateChangeTime;
    }

    /** The tick period, in seconds. */
    @Override
    public void setPeriod(double period) {
        // Rounded to whole milliseconds: 0.0125 s gives 13.
        setTickMillis((int) Math.round(period * 1000));
    }

    @Override
    public double getPeriod() {
        return tickMillis / 1000.0;
    }

    @Override
    public double getRequiredPosition() {
        return requiredPosition;
    }

    @Override
    public void setRequiredPosition(double position) {
        this.requiredPosition = position;
    }

    @Override
    public double getMinimalPosition() {
        return minimalPosition;
    }

    @Override
    public void setMinimalPosition(double position) {
        this.minimalPosition = position;
    }

    @Override
    public double getMaximalPosition() {
        return maximalPosition;
    }

    @Override
    public void setMaximalPosition(double position) {
        this.maximalPosition = position;
    }
}
