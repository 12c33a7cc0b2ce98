/*
 * Runs one write-then-read exchange through Ftdi twice, with a null node and with localhost, while
 * an FtdiServer stub listens on port 9001.
 */
package org.galvirio.ccs.drivers.ftdi;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.ServerSocket;

import org.galvirio.ccs.stubs.ftdi.FtdiServer;
import org.junit.jupiter.api.Test;

public class FtdiTest {

    @Test
    public void remoteAndLocalDevicesCarryData() throws Exception {
        try (ServerSocket srv = FtdiServer.start(9001)) {
            check(null);
            check("localhost");
        }
    }

    private static void check(String node) throws Exception {
        Ftdi ftdi = new Ftdi();
        ftdi.open(node, 0, "FT0001");
        ftdi.setTimeouts(500, 0);
        ftdi.setRts(false);
        // With RTS cleared, the modem status must show DSR alone.
        assertEquals(Ftdi.MODEM_STATUS_DSR, ftdi.getModemStatus());
        assertEquals(3, ftdi.write(new byte[]{1, 2, 3}));
        byte[] data = new byte[4];
        assertEquals(3, ftdi.read(data));
        // Only three bytes return, so the fourth array slot keeps its initial zero.
        assertArrayEquals(new byte[]{1, 2, 3, 0}, data);
        ftdi.close();
    }
}
