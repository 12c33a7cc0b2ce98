package org.galvirio.ccs.subsystems.fcs;

import org.galvirio.ccs.commons.annotations.LookupName;
import org.galvirio.ccs.subsystems.fcs.common.SensorPluggedOnDevice;

/**
 * A force (or distance) sensor whose voltage, in tenths of volts, is a byte of the data of a
 * device.
 */
public class ForceSensor implements SensorPluggedOnDevice {

    @LookupName
    protected String name;

    protected String deviceName;
    protected int byteNumero;
    protected volatile double voltage;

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

    @Override
    public void updateValue(int newValue) {
        voltage = newValue * 100.;
    }

    /** The voltage, in mV. */
    public double getVoltage() {
        return voltage;
    }
}
