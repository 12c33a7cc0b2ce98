package org.galvirio.ccs.subsystems.fcs.common;

import org.galvirio.ccs.subsystems.fcs.errors.FcsHardwareException;

/**
 * Generic definition of Pressure Sensor (or a class which can read pressure)
 *
 */
public interface PressureSensor {

    /**
     * A failed hardware read surfaces as the checked FcsHardwareException.
     */
    public abstract double readPressure() throws FcsHardwareException;
}
