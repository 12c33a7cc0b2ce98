/*
 * Anything that reports a current temperature reading as a double.
 */
package org.galvirio.ccs.subsystems.demo;

public interface Thermometer {

    public double getTemperature();

}
