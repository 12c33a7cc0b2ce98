/*
 * Reads analog input channel 0 of a board driver as a temperature, and drives a byte of digital
 * outputs as LEDs, one bit each. initModule configures the driver and clears the LEDs; tick logs a
 * reading and passes it to observers.
 */
package org.galvirio.ccs.subsystems.demo;

import org.galvirio.ccs.drivers.dmmio.DMMIOBoardDriver;
import org.galvirio.ccs.framework.Module;

public class ADCDemoModule extends Module implements Thermometer, LedDisplay {
    private static final long serialVersionUID = -8439519765190670920L;

    DMMIOBoardDriver driver = new DMMIOBoardDriver();
    int baseAddress = 0x300;

    public void initModule() {
        driver.setBaseAddress(baseAddress);
        driver.init();
        driver.setGain(2.0);
        setLedValue((byte) 0);
    }

    @Override
    public double getTemperature() {
        double t = driver.getAnalogInChannel(0);
        // The raw channel value is scaled by 100, e.g. 0.25 becomes 25.0.
        return t*100.0;
    }

    /**
     * Last byte written, kept so getLedValue and setLed need no read-back.
     */
    byte ledValue = 0;
    
    @Override
    public void setLedValue(byte value) {
        ledValue = value;
        driver.setDigitalOutChannelsByte(value);
    }

    @Override
    public byte getLedValue() {
        return ledValue;
    }

    @Override
    public void setLed(int led, boolean on) {
        if (on) {
            // Only bit led changes, e.g. 0b0101 with led 1 on gives 0b0111.
            ledValue |= (1<<led);
        } else {
            ledValue &= ~(1<<led);
        }
        driver.setDigitalOutChannelsByte(ledValue);
    }
 
    public void tick() {
        setChanged();
        double t = getTemperature();
        log.info("temperature measurement "+t);
        notifyObservers(t);
    }

    public static void main(String[] args) {
        ADCDemoModule m = new ADCDemoModule();
        m.init();
        for (int i=0; i<10; ++i) {
            System.out.println(m.getTemperature());
        }
    }
    
}
