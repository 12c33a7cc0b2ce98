package org.galvirio.ccs.subsystems.fcs;

import org.galvirio.ccs.commons.annotations.LookupName;
import org.galvirio.ccs.subsystems.fcs.common.SensorPluggedOnDevice;

/**
 * An inclinometer whose voltage, in tenths of volts, is a byte of the data of a device: 0 to
 * 10 V give -90 to +90 degrees.
 */
public class Inclinometer implements SensorPluggedOnDevice {

    @LookupName
    protected String name;

    protected String deviceName;
    protected int byteNumero;
    protected volatile double voltage;
    protected volatile double inclinaison;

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
        voltage = newValue;
        inclinaison = convertVoltage2Degree(voltage);
    }

    /** The voltage, in tenths of volts. */
    public double getVoltage() {
        return voltage;
    }

    /** The inclination, in degrees. */
    public double getInclinaison() {
        return inclinaison;
    }

    /** Degrees from tenths of volts. */
    public double convertVoltage2Degree(double tenthsOfVolts) {
        return (tenthsOfVolts / 10. - 5.) * 18.;
    }

    /** Tenths of volts from degrees. */
    public double convertDegree2Voltage(double degrees) {
        return (degrees / 18. + 5.) * 10.;
    }
}
