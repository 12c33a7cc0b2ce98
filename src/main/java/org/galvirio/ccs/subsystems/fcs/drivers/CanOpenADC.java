package org.galvirio.ccs.subsystems.fcs.drivers;

/**
 * An analog input module read by SDO, its values in hexadecimal (0x6401).
 */
public class CanOpenADC extends CanOpenDevice {

    /** The value of the input, in hexadecimal. */
    public String readAnalogInput(int input) {
        return readSDO("6401", Integer.toHexString(input));
    }
}
