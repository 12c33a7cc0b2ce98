/*
 * Base class for sensors whose readings lie from 0 to 4095, the range of a 12-bit value.
 * Subclasses supply readNewValue, and updateValue stores the reading that getValue and toString
 * return.
 */
package org.galvirio.ccs.subsystems.fcs.common;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.galvirio.ccs.framework.Module;
import org.galvirio.ccs.subsystems.fcs.errors.SensorValueOutOfRangeException;

public abstract class Sensor12bits extends Module implements Sensor {

    String name;
    int value;
    int minValue = 0;
    private int maxValue = 4095;
    
    public Sensor12bits() {
        value = 0;
        minValue = 0;
        maxValue = 4095;
    }

    @Override
    public int getValue() {
        return value;
    }

    public void setValue(int aValue) {
        value = aValue;
    }

    public int getMaxValue() {
        return maxValue;
    }

    @Override
    public synchronized void updateValue() {
        int newValue = readNewValue();
        // A reading outside minValue to maxValue is only logged at SEVERE. The exception is thrown
        // and caught right here, so execution continues and the reading is still stored. For
        // example, 5000 is logged and kept as the value.
        if (newValue < minValue || newValue > maxValue) {
            try {
                throw new SensorValueOutOfRangeException(this, newValue);
            } catch (SensorValueOutOfRangeException ex) {
                Logger.getLogger(Sensor12bits.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        value = newValue;
    }

    @Override
    public String toString() {
        return Integer.toString(value);
    }
    
    
}
