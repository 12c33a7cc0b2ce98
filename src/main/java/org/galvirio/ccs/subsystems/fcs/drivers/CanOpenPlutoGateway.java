package org.galvirio.ccs.subsystems.fcs.drivers;

import org.galvirio.ccs.command.annotations.Command;
import org.galvirio.ccs.subsystems.fcs.utils.FcsUtils;

/**
 * A safety-PLC gateway read by SDO: byte {@code n} of the PLC's data is subindex
 * {@code n % 4 + 1} of object {@code 0x6000 + n / 4}.
 */
public class CanOpenPlutoGateway extends PlutoGateway {

    @Override
    public int[] readNewValues() {
        int[] values = new int[readValues.length];
        for (int b = 0; b < values.length; b++) {
            values[b] = (int) readSDO(FcsUtils.returnPlutoIndex(b), FcsUtils.returnPlutoSubindex(b)) & 0xFF;
        }
        return values;
    }

    @Override
    @Command(type = Command.CommandType.ACTION, level = 1, description = "Read the gateway's data and update the sensors plugged on it.")
    public void updateValues() {
        super.updateValues();
    }
}
