package org.galvirio.ccs.subsystems.fcs;

import org.galvirio.ccs.commons.annotations.LookupName;

/**
 * A binary sensor on an input ({@code inputNumero}) of a digital input module whose input word
 * is read in hexadecimal.
 */
public class NumericSensor {

    @LookupName
    protected String name;

    protected int inputNumero;
    protected volatile int digitalValue;

    public String getName() {
        return name;
    }

    /** 1 when the sensor is on, else 0. */
    public int getDigitalValue() {
        return digitalValue;
    }

    /** Takes the sensor's input from the module's input word, in hexadecimal. */
    public void updateValue(String hexaValue) {
        digitalValue = (Integer.parseInt(hexaValue, 16) >> inputNumero) & 1;
    }
}
