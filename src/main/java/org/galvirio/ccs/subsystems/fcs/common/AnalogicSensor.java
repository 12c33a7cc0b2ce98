/*
 * Declares a sensor that gives its reading as a double.
 */
package org.galvirio.ccs.subsystems.fcs.common;

public interface AnalogicSensor {

    double getValue();
    
}
