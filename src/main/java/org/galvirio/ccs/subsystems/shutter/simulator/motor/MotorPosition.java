package org.galvirio.ccs.subsystems.shutter.simulator.motor;

/**
 * The state of a simulated motor at a time (ns): its position, velocity and acceleration, in
 * positions per second.
 */
public class MotorPosition {

    private final long time;
    private final double position;
    private final double velocity;
    private final double acceleration;

    public MotorPosition(long time, double position, double velocity, double acceleration) {
        this.time = time;
        this.position = position;
        this.velocity = velocity;
        this.acceleration = acceleration;
    }

    public long getTime() {
        return time;
    }

    public double getPosition() {
        return position;
    }

    public double getVelocity() {
        return velocity;
    }

    public double getAcceleration() {
        return acceleration;
    }
}
