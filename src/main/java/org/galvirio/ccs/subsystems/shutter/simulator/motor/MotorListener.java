package org.galvirio.ccs.subsystems.shutter.simulator.motor;

/**
 * Told of the positions of a simulated motor while it moves, and of its stop.
 */
public interface MotorListener {

    void positionChanged(MotorPosition motorPosition);

    void motorStopped();
}
