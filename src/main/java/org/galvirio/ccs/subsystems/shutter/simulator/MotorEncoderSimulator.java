package org.galvirio.ccs.subsystems.shutter.simulator;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.galvirio.ccs.subsystems.shutter.common.BladePositionImpl;
import org.galvirio.ccs.subsystems.shutter.interfaces.BladePosition;
import org.galvirio.ccs.subsystems.shutter.interfaces.EncoderSimulatorListener;
import org.galvirio.ccs.subsystems.shutter.simulator.motor.MotorListener;
import org.galvirio.ccs.subsystems.shutter.simulator.motor.MotorPosition;
import org.galvirio.ccs.subsystems.shutter.simulator.motor.MotorSimulator;

/**
 * The encoder of a simulated blade set: it reads the motor's positions during a movement and
 * gives them all to its listeners when the motor stops. A position is the motor's fraction of
 * the travel, both as position and as relative position.
 */
public class MotorEncoderSimulator {

    private final List<EncoderSimulatorListener> listeners = new CopyOnWriteArrayList<>();
    private final List<BladePosition> positions = new ArrayList<>();

    public MotorEncoderSimulator(MotorSimulator motorSimulator) {
        motorSimulator.addMotorListener(new MotorListener() {
            @Override
            public void positionChanged(MotorPosition motorPosition) {
                BladePositionImpl p = new BladePositionImpl();
                p.setTime(motorPosition.getTime());
                p.setPosition((float) motorPosition.getPosition());
                p.setRelPosition((float) motorPosition.getPosition());
                positions.add(p);
            }

            @Override
            public void motorStopped() {
                List<BladePosition> movement = new ArrayList<>(positions);
                positions.clear();
                for (EncoderSimulatorListener l : listeners) {
                    l.encoderSimulatorReady(movement);
                }
            }
        });
    }

    public void addEncoderSimulatorListener(EncoderSimulatorListener l) {
        listeners.add(l);
    }

    public void removeEncoderSimulatorListener(EncoderSimulatorListener l) {
        listeners.remove(l);
    }
}
