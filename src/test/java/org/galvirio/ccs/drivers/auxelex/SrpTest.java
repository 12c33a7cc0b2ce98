/*
 * Checks that a failed open leaves the BfrComCam reusable: opening twice against localhost, where
 * no board answers, throws DriverException both times.
 */
package org.galvirio.ccs.drivers.auxelex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.galvirio.ccs.drivers.commons.DriverException;
import org.junit.jupiter.api.Test;

public class SrpTest {

    @Test
    public void openCanBeRetriedAfterTheBoardFailsToReply() {
        // No board answers on localhost, so each open fails the same way.
        BfrComCam bfr = new BfrComCam();
        String first = assertThrows(DriverException.class, () -> bfr.open("localhost")).getMessage();
        // Equal messages show the retry failed for the same reason as the first try.
        assertEquals(first, assertThrows(DriverException.class, () -> bfr.open("localhost")).getMessage());
    }
}
