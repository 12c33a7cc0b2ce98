package org.galvirio.ccs.drivers.dmmio;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

public class DMMIOBoardDriverTest {

    @Test
    public void digitalOutputsAndAnalogInput() {
        DMMIOBoardDriver board = new DMMIOBoardDriver(0x300);
        board.setDigitalOutChannel(2, 1);
        board.setDigitalOutChannel(0, 1);
        board.setDigitalOutChannel(2, 0);
        assertEquals(1, board.getDigitalInChannelsByte());
        PCIIOHandler.writeByte(0x301, (byte) 0x80);   // ADC high byte: mid-scale sample
        assertEquals(0.0, board.getAnalogInChannel(3), 1e-9);
    }
}
