package org.galvirio.ccs.subsystems.fcs;

import org.galvirio.ccs.command.annotations.Command;
import org.galvirio.ccs.commons.annotations.LookupName;
import org.galvirio.ccs.subsystems.fcs.common.BinarySensor;
import org.galvirio.ccs.subsystems.fcs.common.SensorPluggedOnDevice;

/**
 * A binary sensor: one bit ({@code inputNumero}) of a byte ({@code byteNumero}) of the data of
 * a device ({@code deviceName}).
 */
public class DigitalSensor implements SensorPluggedOnDevice, BinarySensor {

    @LookupName
    protected String name;

    protected String deviceName;
    protected int byteNumero;
    protected int inputNumero;
    protected volatile boolean on;

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDeviceName() {
        return deviceName;
    }

    @Override
    public int getByteNumero() {
        return byteNumero;
    }

    public int getInputNumero() {
        return inputNumero;
    }

    /** Takes the sensor's bit of the byte, or of the word that holds the sensor's input. */
    @Override
    public void updateValue(int value) {
        on = ((value >> inputNumero) & 1) == 1;
    }

    @Override
    @Command(type = Command.CommandType.QUERY, level = 1, description = "Return true if the sensor is on.")
    public boolean isOn() {
        return on;
    }

    @Override
    public String toString() {
        return name + "=" + (on ? 1 : 0);
    }
}
