/*
 * Configures and reads a CANopen strain-gauge amplifier through SDO transfers only. The two
 * configure methods write the fixed settings held in the final fields as one-byte entries. The
 * query commands each read a single object entry and then scale or narrow it.
 */
package org.galvirio.ccs.subsystems.fcs.drivers;

import org.galvirio.ccs.command.annotations.Command;
import org.galvirio.ccs.subsystems.fcs.common.StrainGauge;

public class CanOpenStrainGauge extends CanOpenDevice implements StrainGauge {

    final short sampleNR = 0x0a; // 1: 4Hz to 10: 80Hz.
    final short mode = 0x0; // continuous
    final short cellSensibility = 0; // sensibility in mv/V      
    final short digital_out_logic = 0x0;
    final short digital_out_mode = 0x0;
    final short digital_in_or_selection = 0x0;
    final short senseRatio = 10;
    final short cellFullScale = 0; // 0 will deactivate strain calibration
    final short knownWeightValue = 0x0;
    final short thresholdValue = 0x0;
    final short deltaWeight = 0x0;
    final short deltaTime = 0x0;
    final short adcSpeed = 0x0;
    final short hysteresis = 0x0;

    protected short strain;
    int adcValue;

    /**
     * Writes subindexes 1..6 of object 0x2107 in order, each as a one-byte value.
     */
    public void configureRegister1() {
        short size = 1;
        writeSDO(0x2107, 0x01, size, sampleNR);
        writeSDO(0x2107, 0x02, size, mode);
        writeSDO(0x2107, 0x03, size, cellSensibility);
        writeSDO(0x2107, 0x04, size, digital_out_logic);
        writeSDO(0x2107, 0x05, size, digital_out_mode);
        writeSDO(0x2107, 0x06, size, digital_in_or_selection);        
    }

    /**
     * Writes subindexes 1..3 and 6..10 of object 0x2108; subindexes 4 and 5 are not written.
     */
    public void configureRegister2() {
        short size = 1;
        writeSDO(0x2108, 0x01, size, senseRatio);
        writeSDO(0x2108, 0x02, size, cellFullScale);
        writeSDO(0x2108, 0x03, size, knownWeightValue);
        writeSDO(0x2108, 0x06, size, thresholdValue);
        writeSDO(0x2108, 0x07, size, deltaWeight);
        writeSDO(0x2108, 0x08, size, deltaTime);
        writeSDO(0x2108, 0x09, size, adcSpeed);
        writeSDO(0x2108, 0x0a, size, hysteresis);
    }

    @Command(type = Command.CommandType.QUERY, level = 1, description = "read internal temperature in degrees Celsius.")
    public double readTemperature() {
        // Reads a signed 16-bit count of tenths of a degree: a raw 235 gives 23.5, and a raw
        // 0xFFF6 becomes -10 after the short cast, giving -1.0.
        return ((short) readSDO(0x2030, 0x01)) * 0.1; // SDO at index 0x2030 sub 0x01
    }

    @Override
    @Command(type = Command.CommandType.QUERY, level = 1, description = "Read the strain value (or weight) : Integer net value (signed).")
    public short readStrain() {
        return (short) readSDO(0x6401, 0x01); // SDO at index 0x6401 sub 0x01
    }

    @Command(type = Command.CommandType.QUERY, level = 1, description = "Read the ADC value.")
    public int readAdcValue() {
        // The value is also kept in adcValue, which holds the last ADC reading.
        adcValue = (int) readSDO(0x6401, 0x02); // SDO at index 0x6401 sub 0x02
        return adcValue;
    }

    @Command(type = Command.CommandType.QUERY, level = 1, description = "Read 32 bit float input value.")
    public int readStrain32bitFloat() {
        // The value read is cast straight to int, so the 32-bit pattern comes back without any
        // float conversion.
        return (int) readSDO(0x6403, 0x01); // SDO at index 0x6403 sub 0x01 
    }
}
