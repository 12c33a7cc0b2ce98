/*
 * Checks the demo ADC module: the temperature follows an analog input set through a system
 * property, and switching one LED off changes only its bit.
 */
package org.galvirio.ccs.subsystems.demo;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

public class ADCDemoModuleTest {

    @AfterEach
    public void clear() {
        // Cleared after each test so the input one test sets cannot reach the next.
        System.clearProperty("org.galvirio.ccs.dmmio.ain0");
    }

    @Test
    public void temperatureComesFromTheAnalogInput() {
        System.setProperty("org.galvirio.ccs.dmmio.ain0", "0.5");
        ADCDemoModule module = new ADCDemoModule();
        module.initModule();
        assertEquals(25.0, module.getTemperature(), 0.05);
    }

    @Test
    public void turningAnLedOffKeepsTheHighLeds() {
        ADCDemoModule module = new ADCDemoModule();
        module.initModule();
        // Clearing bit 0 of 0xF1 leaves 0xF0; the cast is needed because 0xF1 as an int is 241,
        // above the byte range.
        module.setLedValue((byte) 0xF1);
        module.setLed(0, false);
        assertEquals((byte) 0xF0, module.getLedValue());
    }
}
