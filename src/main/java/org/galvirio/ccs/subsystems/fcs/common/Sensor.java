/*
 * Integer sensor with a stored value, a fresh read, and a refresh step.
 */
package org.galvirio.ccs.subsystems.fcs.common;

public interface Sensor {

    int getValue();

    int readNewValue();

    void updateValue();

}
