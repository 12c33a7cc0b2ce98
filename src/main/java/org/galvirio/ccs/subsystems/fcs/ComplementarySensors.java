package org.galvirio.ccs.subsystems.fcs;

import org.galvirio.ccs.commons.annotations.LookupName;
import org.galvirio.ccs.subsystems.fcs.common.BinarySensor;

/**
 * A pair of binary sensors that read opposite values: on when the sensor is on and its
 * complement off; in error when both read the same.
 */
public class ComplementarySensors implements BinarySensor {

    @LookupName
    protected String name;

    protected DigitalSensor sensor;
    protected DigitalSensor sensorC;

    public String getName() {
        return name;
    }

    public DigitalSensor getSensor() {
        return sensor;
    }

    public DigitalSensor getSensorC() {
        return sensorC;
    }

    /** Takes both sensors' bits from the bytes of their device, read in hexadecimal. */
    public void updateValues(String[] hexaValues) {
        sensor.updateValue(Integer.parseInt(hexaValues[sensor.getByteNumero()], 16));
        sensorC.updateValue(Integer.parseInt(hexaValues[sensorC.getByteNumero()], 16));
    }

    @Override
    public boolean isOn() {
        return sensor.isOn() && !sensorC.isOn();
    }

    @Override
    public boolean isInError() {
        return sensor.isOn() == sensorC.isOn();
    }

    @Override
    public String toString() {
        return name + "=" + (isInError() ? "ERROR" : isOn() ? "ON" : "OFF");
    }
}
