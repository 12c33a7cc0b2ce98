// Stand-in for an Optidrive motor drive at the far end of a serial line or FTDI adapter (Modbus
// RTU, protocol address = register number - 1): no drive is attached here. The control registers
// (1-4) and the parameters (registers 129-175) keep what is written. The status registers (6-24)
// read the properties org.galvirio.ccs.optidrive.status<N> (0 when unset), except the output
// frequency (7), which is the frequency set point (2) while the control word (1) has its run bit
// (1) set and 0 otherwise, and the speed reference (22), which is the set point. Status registers
// can't be written.
package org.galvirio.ccs.stubs.optidrive;

import org.galvirio.ccs.stubs.serial.ModbusDevice;

public class OptidriveUnit extends ModbusDevice {

    private final int[] control = new int[5];
    private final int[] parameters = new int[48];

    public OptidriveUnit() {
        super(false);
    }

    @Override
    protected synchronized int read(int function, int address) throws Refused {
        int reg = address + 1;
        if (function != 3) {
            throw new Refused(ILLEGAL_FUNCTION);
        } else if (reg >= 1 && reg <= 4) {
            return control[reg];
        } else if (reg >= 129 && reg <= 175) {
            return parameters[reg - 128];
        } else if (reg == 7) {
            return (control[1] & 1) != 0 ? control[2] : 0;
        } else if (reg == 22) {
            return control[2];
        } else if (reg >= 6 && reg <= 24) {
            return Integer.decode(System.getProperty("org.galvirio.ccs.optidrive.status" + reg, "0").trim());
        }
        throw new Refused(ILLEGAL_ADDRESS);
    }

    @Override
    protected synchronized void write(int address, int value) throws Refused {
        int reg = address + 1;
        if (reg >= 1 && reg <= 4) {
            control[reg] = value;
        } else if (reg >= 129 && reg <= 175) {
            parameters[reg - 128] = value;
        } else {
            throw new Refused(ILLEGAL_ADDRESS);
        }
    }
}
