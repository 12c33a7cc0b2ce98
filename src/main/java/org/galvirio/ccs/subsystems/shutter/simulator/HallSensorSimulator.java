package org.galvirio.ccs.subsystems.shutter.simulator;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.galvirio.ccs.subsystems.shutter.interfaces.HallSensorListener;
import org.galvirio.ccs.subsystems.shutter.interfaces.HallTransition;
import org.galvirio.ccs.subsystems.shutter.simulator.motor.MotorListener;
import org.galvirio.ccs.subsystems.shutter.simulator.motor.MotorPosition;
import org.galvirio.ccs.subsystems.shutter.simulator.motor.MotorSimulator;

/**
 * The Hall sensors of a simulated blade set, for the listeners of the interfaces: the transitions
 * that simulator.motor.HallSensorSimulator finds as the motor crosses the sensors, each told as
 * it comes, then all those of the movement when the motor stops.
 */
public class HallSensorSimulator {

    private final List<HallSensorListener> listeners = new CopyOnWriteArrayList<>();
    private final List<HallTransition> transitions = new ArrayList<>();

    public HallSensorSimulator(MotorSimulator motorSimulator) {
        new org.galvirio.ccs.subsystems.shutter.simulator.motor.HallSensorSimulator(motorSimulator).addHallSensorListener(h -> {
            transitions.add(h);
            for (HallSensorListener l : listeners) {
                l.hallSensorTransition(h);
            }
        });
        motorSimulator.addMotorListener(new MotorListener() {
            @Override
            public void positionChanged(MotorPosition motorPosition) {
            }

            @Override
            public void motorStopped() {
                List<HallTransition> movement = new ArrayList<>(transitions);
                transitions.clear();
                for (HallSensorListener l : listeners) {
                    l.hallSensorDataReady(movement);
                }
            }
        });
    }

    public void addHallSensorListener(HallSensorListener l) {
        listeners.add(l);
    }

    public void removeHallSensorListener(HallSensorListener l) {
        listeners.remove(l);
    }
}
