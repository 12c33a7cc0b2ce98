package org.galvirio.ccs.subsystems.fcs.common;

/**
 * A sensor whose value is a byte of the data of a device (a safety-PLC gateway): the device is
 * named by {@link #getDeviceName()}, the byte by {@link #getByteNumero()}.
 */
public interface SensorPluggedOnDevice {

    String getName();

    String getDeviceName();

    int getByteNumero();

    /** Takes the new value of the sensor's byte. */
    void updateValue(int byteValue);
}
