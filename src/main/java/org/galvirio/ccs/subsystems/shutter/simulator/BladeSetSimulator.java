/*
 * Simulates one blade set behind BladeSet: a MotorSimulator produces the motion, and encoder and
 * Hall sensor simulators built on that motor supply the data. setIndex must come before any
 * listener registration or move, because it creates both data simulators and seeds the motor's
 * starting position. Each moveToPosition starts a fresh MovementHistoryImpl and attaches one-shot
 * listeners to both simulators before starting the motor. It finalizes the history once both the
 * encoder profile and the Hall transition list have arrived, in either order. Each Hall transition
 * during the move also fires an update with the same history object.
 */
package org.galvirio.ccs.subsystems.shutter.simulator;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

import org.galvirio.ccs.subsystems.shutter.common.MovementHistoryImpl;
import org.galvirio.ccs.subsystems.shutter.interfaces.BladePosition;
import org.galvirio.ccs.subsystems.shutter.interfaces.BladeSet;
import org.galvirio.ccs.subsystems.shutter.interfaces.BladeSetConfiguration;
import org.galvirio.ccs.subsystems.shutter.interfaces.EncoderSimulatorListener;
import org.galvirio.ccs.subsystems.shutter.interfaces.HallSensorListener;
import org.galvirio.ccs.subsystems.shutter.interfaces.HallTransition;
import org.galvirio.ccs.subsystems.shutter.interfaces.MovementHistory;
import org.galvirio.ccs.subsystems.shutter.interfaces.MovementHistoryListener;
import org.galvirio.ccs.subsystems.shutter.simulator.motor.MotorSimulator;

public class BladeSetSimulator implements BladeSet {

    /**
     * Firing iterates over a copy, so a listener may remove itself while being notified.
     */
    private List<MovementHistoryListener> mvhListeners = new ArrayList<MovementHistoryListener>();
    private EventListenerList listeners = new EventListenerList();
    private MotorSimulator motorSimulator;
    private MotorEncoderSimulator encoderSimulator;
    private HallSensorSimulator hallSensorSimulator;
    private MovementHistoryImpl movementHistory;
    private int index;
    /**
     * These two flags record which half of a move's data arrived first; the second arrival
     * finalizes and clears the first one's flag.
     */
    private boolean hallSensorDataRecorded = false;
    private boolean encoderDataRecorded = false;

    /**
     * The encoder and Hall simulators stay null until setIndex runs.
     */
    public BladeSetSimulator() {
        motorSimulator = new MotorSimulator();
    }

    @Override
    public BladeSetConfiguration getBladeSetConfiguration() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public float getCurrentPosition() {
        return (float) (motorSimulator.getInitialMotorPosition());
    }

    @Override
    public void setIndex(int index) {
        System.out.println("********* BladeSetSimulator: setting index to " + index);
        this.index = index;
        // Index 0 starts fully at 0.0; every other index starts at 1.0.
        if (index == 0) {
            motorSimulator.setInitialMotorPosition(0.0);
        } else {
            motorSimulator.setInitialMotorPosition(1.0);
        }
        // New instances replace earlier ones, so listeners added before a later setIndex stay on
        // the replaced objects.
        encoderSimulator = new MotorEncoderSimulator(motorSimulator);
        hallSensorSimulator = new HallSensorSimulator(motorSimulator);
    }

    @Override
    public int getIndex() {
        return index;
    }

    public MovementHistory getMovementHistory() {
        return movementHistory;
    }

    public void start() {
    }

    public double getBladeSetPosition() {
        return motorSimulator.getInitialMotorPosition();
    }

    public void addChangeListener(ChangeListener l) {
        listeners.add(ChangeListener.class, l);
    }

    public void removeChangeListener(ChangeListener l) {
        listeners.remove(ChangeListener.class, l);
    }

    /**
     * Throws NullPointerException if setIndex has not been called yet.
     */
    public void addEncoderSimulatorListener(EncoderSimulatorListener l) {
        encoderSimulator.addEncoderSimulatorListener(l);

    }

    public void removeEncoderSimulatorListener(EncoderSimulatorListener l) {
        encoderSimulator.removeEncoderSimulatorListener(l);
    }

    @Override
    public void addHallSensorListener(HallSensorListener l) {
        hallSensorSimulator.addHallSensorListener(l);
    }

    @Override
    public void removeHallSensorListener(HallSensorListener l) {
        hallSensorSimulator.removeHallSensorListener(l);
    }

    @Override
    public void addMovementHistoryListener(MovementHistoryListener l) {
        mvhListeners.add(l);
    }

    @Override
    public void removeMovementHistoryListener(MovementHistoryListener l) {
        mvhListeners.remove(l);
    }

    private void fireMovementHistoryFinalized(MovementHistory h) {
        System.out.println("********* BladeSetSimulator: firing fireMovementHistoryFinalized ******* ");
        for (MovementHistoryListener l : new ArrayList<MovementHistoryListener>(mvhListeners)) {
            l.movementHistoryFinalized(h);
        }
    }

    private void fireMovementHistoryUpdated(MovementHistory h) {
        System.out.println("********* BladeSetSimulator: firing fireMovementHistoryUpdated ******* ");
        for (MovementHistoryListener l : new ArrayList<MovementHistoryListener>(mvhListeners)) {
            l.movementHistoryUpdated(h);
        }
    }

    @Override
    public void moveToPosition(float targetPosition, float moveTimeSeconds) {
        // Replaces the previous history; getMovementHistory returns the one for the latest move.
        movementHistory = new MovementHistoryImpl(index, getCurrentPosition());
        // The history is finalized once both encoder and Hall sensor data have arrived
        encoderSimulator.addEncoderSimulatorListener(new EncoderSimulatorListener() {

            @Override
            public void encoderSimulatorReady(List<BladePosition> h) {
                // h must be non-empty: start time comes from the first sample, end position and
                // time from the last; e.g. samples at times 10, 20, 30 give start 10, end 30.
                movementHistory.setMovementProfile(h);
                movementHistory.setStatus(1);
                movementHistory.setStartTime(h.get(0).getTime());
                movementHistory.setEndPosition(h.get(h.size() - 1).getPosition());
                movementHistory.setEndTime(h.get(h.size() - 1).getTime());
                encoderSimulator.removeEncoderSimulatorListener(this);
                System.out.println("********* BladeSetSimulator: encoderSimulatorReady " + h.size() + " ******* ");
                // If the Hall list came first, finalize now and clear its flag; otherwise mark the
                // encoder half done.
                if (hallSensorDataRecorded) {
                    fireMovementHistoryFinalized(movementHistory);
                    hallSensorDataRecorded = false;
                } else {
                    encoderDataRecorded = true;
                }
            }
        });
        hallSensorSimulator.addHallSensorListener(new HallSensorListener() {

            @Override
            public void hallSensorDataReady(List<HallTransition> h) {
                movementHistory.setHallTransitions(h);
                hallSensorSimulator.removeHallSensorListener(this);
                System.out.println("********* BladeSetSimulator: hallSensorDataReady " + h.size() + " ******* ");
                if (encoderDataRecorded) {
                    fireMovementHistoryFinalized(movementHistory);
                    encoderDataRecorded = false;
                } else {
                    hallSensorDataRecorded = true;
                }
            }

            @Override
            public void hallSensorTransition(HallTransition ht) {
                // Transitions accumulate in the history as they occur, and listeners get an update
                // after each one.
                movementHistory.addHallTransition(ht);
                fireMovementHistoryUpdated(movementHistory);
            }
        });
        // Started last, so both listeners are attached before any data can arrive.
        motorSimulator.simulateMovement(targetPosition, moveTimeSeconds);
    }
}
