/*
 * Drives TempControl24C against a TempController stub over a local socket, checking set point
 * read-back, cooling of input A, a unit switch and two refused requests.
 */
package org.galvirio.ccs.drivers.cryogenic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;

import org.galvirio.ccs.drivers.commons.DriverException;
import org.galvirio.ccs.stubs.cryogenic.TempController;
import org.junit.jupiter.api.Test;

public class TempControl24CTest {

    @Test
    public void setPointReadsBackAndTemperatureFollows() throws Exception {
        try (ServerSocket srv = TempController.start(0)) {
            // The port is taken from the returned socket rather than assumed.
            TempControl24C ctrl = new TempControl24C(0, "127.0.0.1", srv.getLocalPort());
            double start = ctrl.getTemp('A');
            ctrl.setSetPoint(1, -100);
            assertEquals(-100.0, ctrl.getSetPoint(1), 1e-9);
            assertEquals("A", ctrl.getSource(1));
            long deadline = System.currentTimeMillis() + 5000;
            // Spins for up to five seconds until input A reads below its start; the check after
            // the loop fails if it never does.
            while (ctrl.getTemp('A') >= start && System.currentTimeMillis() < deadline) {
                Thread.onSpinWait();
            }
            assertTrue(ctrl.getTemp('A') < start);
            ctrl.setUnit('a', 'k');
            assertEquals('K', ctrl.getUnit('A'));
            // The -100 set point, now read in kelvin: -100 + 273.15 = 173.15.
            assertEquals(173.15, ctrl.getSetPoint(1), 1e-9);
            assertThrows(DriverException.class, () -> ctrl.setSetPoint(1, ctrl.getMaxSetPoint(1) + 1));
            assertThrows(DriverException.class, () -> ctrl.getSetPoint(5));
            ctrl.close();
        }
    }
}
