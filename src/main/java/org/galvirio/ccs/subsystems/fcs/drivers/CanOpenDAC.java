package org.galvirio.ccs.subsystems.fcs.drivers;

/**
 * An analog output module: the 16-bit value of each output (0x6411).
 */
public class CanOpenDAC extends CanOpenDevice {

    public void writeAnalogOutput(int output, int value) {
        writeSDO(0x6411, output, 2, value);
    }
}
