package org.galvirio.ccs.subsystems.fcs.errors;

import org.galvirio.ccs.subsystems.fcs.common.Sensor;

/**
 * A sensor read a value outside the range it can give.
 */
public class SensorValueOutOfRangeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final int value;

    public SensorValueOutOfRangeException(Sensor sensor, int value) {
        super("Value out of range for sensor " + sensor + ": " + value);
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
