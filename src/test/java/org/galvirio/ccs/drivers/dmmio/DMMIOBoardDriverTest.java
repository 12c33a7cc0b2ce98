/*
 * Checks DMMIOBoardDriver's digital outputs and an analog input fed by a system property.
 */
package org.galvirio.ccs.drivers.dmmio;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

public class DMMIOBoardDriverTest {

    @AfterEach
    public void clear() {
        // Cleared after each test so the injected reading doesn't carry over.
        System.clearProperty("org.galvirio.ccs.dmmio.ain3");
    }

    @Test
    public void digitalOutputsAndAnalogInput() {
        DMMIOBoardDriver board = new DMMIOBoardDriver(0x300);
        board.setDigitalOutChannel(2, 1);
        board.setDigitalOutChannel(0, 1);
        board.setDigitalOutChannel(2, 0);
        // Bit 2 was set then cleared, so only bit 0 remains and the inputs read 1.
        assertEquals(1, board.getDigitalInChannelsByte());
        System.setProperty("org.galvirio.ccs.dmmio.ain3", "-1.25");
        assertEquals(-1.25, board.getAnalogInChannel(3), 5.0 / 2048);
    }
}
