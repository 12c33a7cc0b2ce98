package org.galvirio.ccs.subsystems.shutter.simulator.motor;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A simulated blade set of ShutterSimulator: a motor, its Hall sensors, and its encoder, whose
 * listeners get the positions of each movement when the motor stops. setIndex places the blade
 * set (index 0 at 0, the other at 1) and must come before its Hall sensor listeners are added.
 */
public class BladeSetSimulator {

    private final MotorSimulator motorSimulator = new MotorSimulator();
    private final List<EncoderSimulatorListener> encoderListeners = new CopyOnWriteArrayList<>();
    private final List<MotorPosition> positions = new ArrayList<>();
    private HallSensorSimulator hallSensorSimulator;

    public BladeSetSimulator() {
        motorSimulator.addMotorListener(new MotorListener() {
            @Override
            public void positionChanged(MotorPosition motorPosition) {
                positions.add(motorPosition);
            }

            @Override
            public void motorStopped() {
                List<MotorPosition> movement = new ArrayList<>(positions);
                positions.clear();
                for (EncoderSimulatorListener l : encoderListeners) {
                    l.encoderSimulatorReady(movement);
                }
            }
        });
    }

    public void setIndex(int index) {
        motorSimulator.setInitialMotorPosition(index == 0 ? 0.0 : 1.0);
        hallSensorSimulator = new HallSensorSimulator(motorSimulator);
    }

    public double getBladeSetPosition() {
        return motorSimulator.getInitialMotorPosition();
    }

    public void addEncoderSimulatorListener(EncoderSimulatorListener l) {
        encoderListeners.add(l);
    }

    public void removeEncoderSimulatorListener(EncoderSimulatorListener l) {
        encoderListeners.remove(l);
    }

    public void addHallSensorListener(HallSensorListener l) {
        hallSensorSimulator.addHallSensorListener(l);
    }

    public void removeHallSensorListener(HallSensorListener l) {
        hallSensorSimulator.removeHallSensorListener(l);
    }

    public void moveToPosition(float targetPosition, float moveTimeSeconds) {
        motorSimulator.simulateMovement(targetPosition, moveTimeSeconds);
    }
}
