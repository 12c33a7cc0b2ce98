package org.galvirio.ccs.subsystems.fcs.drivers;

import org.galvirio.ccs.bus.BadCommandException;
import org.galvirio.ccs.subsystems.fcs.Thermometer;
import org.galvirio.ccs.subsystems.fcs.common.HygrometrySensor;
import org.galvirio.ccs.subsystems.fcs.common.PressureSensor;
import org.galvirio.ccs.subsystems.fcs.errors.FcsHardwareException;
import org.galvirio.ccs.subsystems.fcs.errors.HardwareNotDetectedException;
import org.galvirio.ccs.subsystems.fcs.errors.SDORequestException;
import org.galvirio.ccs.subsystems.fcs.errors.ShortResponseToSDORequestException;

/**
 * this is a thermometer based on Gauge HD2001. The General principle is the
 * CanOpenGaugeHD2001 is connected to an analog2canopen board. With the
 * function adc.readVoltage(number of the pin) it instantaneously reads the
 * voltage on the chosen pin.
 *
 */
public class CanOpenGaugeHD2001 extends CanOpenSensor14bits implements Thermometer, PressureSensor, HygrometrySensor {

    /* 2 data offset sensitivity  */
    private final int offsetTemp, offsetPressure;

    //Output values
    private double temperature;

    /**
     * Constructor for
     * <code>CanOpenGaugeHD2001</code> a temperature, a pressure and a humidity
     * sensor connected to pins of an analog to CANopen board
     *
     * @param moduleName name of the device
     * @param aTickMillis time to wait between each ticks
     * @param adcName name of the board Analog2canOpen
     * @param numOfAnalogInput this is the pin number of the pin where the sensor
     * is and physically connected
     */
    public CanOpenGaugeHD2001(String moduleName, int aTickMillis, String adcName, int numOfAnalogInput) {
        super(moduleName, aTickMillis, adcName, numOfAnalogInput);
        /* Pressure/Temperature gauge offsets */
        offsetTemp = -20;
        // Temperature and pressure each add their own fixed offset, while hygrometry uses none.
        offsetPressure = 600;

    }

    @Override
    public double readTemperature() throws SDORequestException, HardwareNotDetectedException {
        try {
            double voltage = adc.readVoltage(numOfAnalogInput);
            // Example: a reading of 2500 gives 2500 / 100 - 20 = 5.
            temperature = (voltage / 100.) + offsetTemp;

        } catch (ShortResponseToSDORequestException ex) {
            // On a short SDO reply the previous temperature is returned, or 0.0 before the first
            // successful read. Other exceptions propagate to the caller.
            fcslog.warning(this.name + " couldn't read temperature : " + ex.getMessage());
        }
        return temperature;
    }

    @Override
    public double readTemperatureWithPDO(CanOpenProxy.PDOStorage pdo) throws BadCommandException {
        // Always throws, so callers must use readTemperature for this gauge.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /*
        Real relationship is:
            Vin=-0.003+1.998/500*(P-500)
        Simplified here as:
            P=voltage/500+600
     */
    @Override
    public double readPressure() throws FcsHardwareException {
        double voltage = adc.readVoltage(numOfAnalogInput + 1);
        // Example: a reading of 1000 gives 1000 / 500 + 600 = 602. No short-reply handling is done
        // here, unlike readTemperature.
        return (voltage / 500) + offsetPressure;
    }

    /*
        Real relationship is:
            Vin=-0.008+1.998/100.(H-0)
        Simplified here as:
            H=voltage/100
     */
    @Override
    public double readHygrometry() throws FcsHardwareException {
        // Temperature, pressure and humidity are on three inputs in a row, from numOfAnalogInput.
        double voltage = adc.readVoltage(numOfAnalogInput + 2);
        // Example: a reading of 4500 gives 45.
        return (voltage / 100);
    }
}
