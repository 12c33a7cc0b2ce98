/*
 * Reads rail 3 of a TIUCD90xxx whose voltage and temperature come from system properties, checking
 * values, limits and refused requests.
 */
package org.galvirio.ccs.drivers.pmcard;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

public class TIUCD90xxxTest {

    @AfterEach
    public void clear() {
        System.clearProperty("org.galvirio.ccs.pmcard.rail3.volt");
        System.clearProperty("org.galvirio.ccs.pmcard.rail3.temp");
    }

    @Test
    public void railValuesAndLimits() throws Exception {
        // The rail's reading followed by its four limits, as the assertions below show.
        System.setProperty("org.galvirio.ccs.pmcard.rail3.volt", "3.3,3.0,3.1,3.5,3.6");
        System.setProperty("org.galvirio.ccs.pmcard.rail3.temp", "-5");
        TIUCD90xxx ucd = new TIUCD90xxx(0, 0x65);
        assertEquals(3.3, ucd.getParmValue(3, TIUCD90xxx.TYPE_VOLT), 1e-9);
        // No current is injected for rail 3, so it reads 0.
        assertEquals(0.0, ucd.getParmValue(3, TIUCD90xxx.TYPE_CURR), 1e-9);
        double[] limits = new double[4];
        ucd.getParmLimits(3, TIUCD90xxx.TYPE_VOLT, limits);
        assertArrayEquals(new double[]{3.0, 3.1, 3.5, 3.6}, limits, 1e-9);
        // With the temperature property at -5, the temperature read throws.
        assertThrows(PMCardException.class, () -> ucd.getParmValue(3, TIUCD90xxx.TYPE_TEMP));
        // Type 7 is refused as well.
        assertThrows(PMCardException.class, () -> ucd.getParmValue(3, 7));
        // Rail 16 is refused by setDevRail.
        assertThrows(PMCardException.class, () -> ucd.setDevRail(16));
        ucd.setClose();
    }
}
