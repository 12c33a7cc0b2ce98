/*
 * Checks saturation-temperature lookups by computing superheat and subcooling from fixed pressure
 * and temperature readings, each within 0.01.
 */
package org.galvirio.ccs.subsystem.refrig;

import org.junit.Assert;
import org.junit.Test;

public class PressureTemperatureCalculationTest {

    @Test
    public void testSuperHeatCalculation() {
        // The expected 16.62 implies a saturation temperature near -47.62 at 14.1.
        Assert.assertEquals(-31 - PressureTemperatureUtils.evaluateSaturationTemperature(14.100000000000001),
                16.62, 0.01);
    }

    @Test
    public void testSubCoolingCalculation() {
        // Subcooling is the saturation temperature minus 21.3, so 1.04 implies about 22.34 at
        // 173.2.
        Assert.assertEquals(PressureTemperatureUtils.evaluateSaturationTemperature(173.2) - 21.3,
                1.04, 0.01);
    }

}
