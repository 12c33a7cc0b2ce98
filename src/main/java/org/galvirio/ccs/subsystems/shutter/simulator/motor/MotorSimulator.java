package org.galvirio.ccs.subsystems.shutter.simulator.motor;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.Timer;

/**
 * A motor that moves from its position to a target in a given time along a cycloidal profile:
 * velocity and acceleration are continuous and zero at both ends. A movement runs on a Swing
 * timer from its first tick, which gives the start position: every STEP_MILLIS its listeners are
 * told of the new position, then of the stop, when the position is the target. Positions are fractions of the travel.
 */
public class MotorSimulator {

    static final int STEP_MILLIS = 10;

    private final List<MotorListener> listeners = new CopyOnWriteArrayList<>();
    private volatile double position;
    private volatile boolean retracting;

    public void setInitialMotorPosition(double position) {
        this.position = position;
    }

    /**
     * The position where the motor is: the initial one, then where its movements leave it.
     */
    public double getInitialMotorPosition() {
        return position;
    }

    /**
     * True when the last movement went toward lower positions.
     */
    public boolean isRetracting() {
        return retracting;
    }

    public void addMotorListener(MotorListener l) {
        listeners.add(l);
    }

    public void removeMotorListener(MotorListener l) {
        listeners.remove(l);
    }

    /**
     * Starts a movement to the target position, taking the given time; returns at once.
     */
    public void simulateMovement(float targetPosition, float moveTimeSeconds) {
        final double from = position;
        final double distance = targetPosition - from;
        final double duration = moveTimeSeconds;
        final long[] start = new long[2];
        retracting = distance < 0;
        Timer timer = new Timer(STEP_MILLIS, null);
        timer.setInitialDelay(0);
        timer.addActionListener(e -> {
            if (start[0] == 0) {
                start[0] = System.nanoTime();
                start[1] = System.currentTimeMillis() * 1000000L;
            }
            double t = (System.nanoTime() - start[0]) * 1e-9;
            boolean done = t >= duration;
            double s = done ? 1.0 : t / duration;
            double angle = 2 * Math.PI * s;
            position = done ? targetPosition : from + distance * (s - Math.sin(angle) / (2 * Math.PI));
            double velocity = done ? 0 : distance * (1 - Math.cos(angle)) / duration;
            double acceleration = done ? 0 : distance * 2 * Math.PI * Math.sin(angle) / (duration * duration);
            MotorPosition p = new MotorPosition(start[1] + (long) (t * 1e9), position, velocity, acceleration);
            for (MotorListener l : listeners) {
                l.positionChanged(p);
            }
            if (done) {
                timer.stop();
                for (MotorListener l : listeners) {
                    l.motorStopped();
                }
            }
        });
        timer.start();
    }
}
