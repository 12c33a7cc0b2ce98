/*
 * Reads sensor 7 of a Cms, whose reading is set through a system property of two comma-separated
 * values that is cleared after each test.
 */
package org.galvirio.ccs.drivers.abb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.galvirio.ccs.drivers.commons.DriverException;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

public class CmsTest {

    @AfterEach
    public void clear() {
        System.clearProperty("org.galvirio.ccs.abb.sensor7");
    }

    @Test
    public void sensorCurrentsExtremaAndHeldValues() throws Exception {
        System.setProperty("org.galvirio.ccs.abb.sensor7", "3,4");
        Cms cms = new Cms();
        cms.open("cms", Cms.DEFAULT_BAUD_RATE);
        try {
            // With "3,4" the DC part is 3 and the AC part 4, so RMS is sqrt(3*3 + 4*4) = 5.
            assertEquals(5.0, cms.readRMS(1, 7), 1e-9);
            assertEquals(4.0, cms.readAC(1, 7), 1e-9);
            assertEquals(3.0, cms.readDC(1, 7), 1e-9);
            cms.resetExtrema(1);
            cms.readDC(1, 7);
            cms.triggerHold(1);
            // The reading changes after the hold, so the minimum falls to -6 while the maximum and
            // held values stay at 3.
            System.setProperty("org.galvirio.ccs.abb.sensor7", "-6,8");
            assertEquals(-6.0, cms.readMinDC(1, 7), 1e-9);
            assertEquals(3.0, cms.readMaxDC(1, 7), 1e-9);
            assertEquals(3.0, cms.readHeldDC(1, 7), 1e-9);
            assertThrows(DriverException.class, () -> cms.readRMS(1, 65));
        } finally {
            cms.close();
        }
    }
}
