/*
 * Declares the interface for switching an actuator on or off, checking its state, and reading its
 * name and integer read, sent and sent-current bound values.
 */
package org.galvirio.ccs.subsystems.fcs.common;

public interface Actuator {

    String on();

    String off();

    boolean isOn();

    boolean isOff();
    String getName();
    int getReadValue();
    int getSentValue();
    int getSentCurrentMinValue();
    int getSentCurrentMaxValue();

}
