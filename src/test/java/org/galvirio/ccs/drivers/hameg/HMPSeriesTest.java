/*
 * Opens HMPSeries over a serial connection named hmp and checks outputs, current limiting into a
 * property-set load, a voltage trip and a refused channel.
 */
package org.galvirio.ccs.drivers.hameg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.galvirio.ccs.drivers.commons.DriverConstants.ConnType;
import org.galvirio.ccs.drivers.commons.DriverException;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

public class HMPSeriesTest {

    @AfterEach
    public void clear() {
        System.clearProperty("org.galvirio.ccs.hameg.load3");
    }

    @Test
    public void outputsVoltagesAndProtection() throws Exception {
        HMPSeries hmp = new HMPSeries();
        hmp.open(ConnType.SERIAL, "hmp", 0, 0);
        try {
            assertEquals(4, hmp.getNumChannels());
            hmp.setVoltage(5, 2);
            hmp.setOutput(true, 2);
            assertTrue(hmp.getOutput(2));
            assertEquals(5.0, hmp.readVoltage(2), 1e-9);
            System.setProperty("org.galvirio.ccs.hameg.load3", "10");
            hmp.setVoltage(5, 3);
            hmp.setCurrent(0.2, 3);
            hmp.setOutput(true, 3);
            assertEquals(0.2, hmp.readCurrent(3), 1e-9);
            // Channel 3 drives the load of 10 from the property: 0.2 times 10 gives 2.0, under the
            // 5 set, so the current limit sets the voltage.
            assertEquals(2.0, hmp.readVoltage(3), 1e-9);
            hmp.setVoltageLimit(4, 3);
            // After a voltage limit of 4, below the 5 set, channel 3 reports a trip and reads 0.
            assertTrue(hmp.isVoltageTripped(3));
            assertEquals(0.0, hmp.readVoltage(3), 1e-9);
            // Only four channels exist, so channel 5 is refused.
            assertThrows(DriverException.class, () -> hmp.setVoltage(1, 5));
        } finally {
            hmp.close();
        }
    }
}
