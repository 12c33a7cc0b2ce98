package org.galvirio.ccs.subsystems.fcs.simulation;

import org.galvirio.ccs.subsystems.fcs.common.Actuator;
import org.galvirio.ccs.subsystems.fcs.common.Sensor;

/**
 * A simulated digital sensor: with an actuator, it reads 1 while the actuator is on (or off,
 * when {@code whenOn} is false), else 0; without one, the value set.
 */
public class SimuSensor implements Sensor {

    private Actuator actuator;
    private boolean whenOn = true;
    private volatile int newValue;
    private volatile int value;

    public void setActuator(Actuator actuator) {
        this.actuator = actuator;
        updateValue();
    }

    public void setWhenOn(boolean whenOn) {
        this.whenOn = whenOn;
        updateValue();
    }

    /** The value the sensor reads without an actuator. */
    public void setValue(int value) {
        this.newValue = value;
        updateValue();
    }

    @Override
    public int getValue() {
        return value;
    }

    @Override
    public int readNewValue() {
        return actuator == null ? newValue : actuator.isOn() == whenOn ? 1 : 0;
    }

    @Override
    public void updateValue() {
        value = readNewValue();
    }
}
