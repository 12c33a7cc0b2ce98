package org.galvirio.ccs.subsystems.fcs.drivers;

import org.galvirio.ccs.command.annotations.Command;
import org.galvirio.ccs.subsystems.fcs.common.ADCInterface;

/**
 * An analog input module CAN-CBX-AI420, read by SDO: the 16-bit value of each input (0x6401).
 */
public class CanCBXAI420 extends CanOpenDevice implements ADCInterface {

    @Override
    public int readAnalogInput(int pinNb) {
        return (short) readSDO(0x6401, pinNb);
    }

    /** The voltage of the input, in V, from the ±10 V range. */
    @Override
    @Command(type = Command.CommandType.QUERY, level = 1, description = "The voltage of an input, in V.")
    public double readVoltage(int inputNB) {
        return readAnalogInput(inputNB) * 10. / 32767;
    }

    @Override
    public long getInput(int index) {
        return readAnalogInput(index);
    }
}
