package org.galvirio.ccs.subsystems.fcs.drivers;

import org.galvirio.ccs.command.annotations.Command;
import org.galvirio.ccs.drivers.canopenjni.PDOData;
import org.galvirio.ccs.drivers.commons.DriverException;
import org.galvirio.ccs.subsystems.fcs.common.ADCInterface;

/**
 * An analog input module CAN-CBX-AI814: 8 inputs of ±10 V, sent in two PDOs, inputs 0 to 3 in
 * the first and 4 to 7 in the second, 16 bits each.
 */
public class CanCBXAI814 extends CanOpenDevice implements ADCInterface {

    protected final int[] inputs = new int[8];
    protected int cobid1;
    protected int cobid2;

    @Override
    public void init() {
        cobid1 = nodeID + 0x180;
        cobid2 = nodeID + 0x280;
    }

    @Override
    public void initializeAndCheckHardware() {
        super.initializeAndCheckHardware();
        writeTransmissionTypeToDevice();
    }

    /** Makes the module send its PDOs at each SYNC (transmission type 1). */
    protected void writeTransmissionTypeToDevice() {
        writeSDO(0x1800, 2, 1, 1);
        writeSDO(0x1801, 2, 1, 1);
    }

    @Override
    public void doInitializePDOs() throws DriverException {
        tcpProxy.addReceivedPDO(cobid1);
        tcpProxy.addReceivedPDO(cobid2);
    }

    @Override
    public void updateFromPDO(PDOData pdo) {
        Long p1 = pdo.getPDOs().get(cobid1);
        Long p2 = pdo.getPDOs().get(cobid2);
        for (int i = 0; i < 4; i++) {
            if (p1 != null) {
                inputs[i] = (short) (p1 >>> (16 * i));
            }
            if (p2 != null) {
                inputs[i + 4] = (short) (p2 >>> (16 * i));
            }
        }
    }

    /** The raw value of the input as last received. */
    @Override
    @Command(type = Command.CommandType.QUERY, level = 1, description = "The raw value of an input (0 to 7).")
    public int readAnalogInput(int pinNb) {
        return inputs[pinNb];
    }

    /** The voltage of the input, in mV. */
    @Override
    @Command(type = Command.CommandType.QUERY, level = 1, description = "The voltage of an input (0 to 7), in mV.")
    public double readVoltage(int pinNb) {
        return inputs[pinNb] * 10000. / 32767;
    }

    @Override
    public long getInput(int index) {
        return inputs[index];
    }
}
