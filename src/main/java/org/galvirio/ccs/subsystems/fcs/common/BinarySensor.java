package org.galvirio.ccs.subsystems.fcs.common;

/**
 * On/off sensor; unless overridden, it never reports an error.
 */
public interface BinarySensor {

    /**
     * returns true sensor is on.
     */
    boolean isOn();

    /**
     * Sensor is in error. default is false if not overridden.
     */
    default boolean isInError() {
        return false;
    }
}
