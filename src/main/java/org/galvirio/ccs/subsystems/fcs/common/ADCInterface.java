package org.galvirio.ccs.subsystems.fcs.common;

/**
 * Analog values are read by pin number, while binary inputs are read by index.
 */
public interface ADCInterface extends PieceOfHardware {

    /**
     * read raw voltage from input.
     *
     * @param pinNb
     */
    int readAnalogInput(int pinNb);

    /**
     * read actual voltage of input.
     *
     * @param pinNb
     */
    double readVoltage(int pinNb);

    /**
     * read the binary value of the inputs
     */
    long getInput(int index);

}
