package org.galvirio.ccs.subsystems.fcs.common;

import org.galvirio.ccs.subsystems.fcs.errors.FcsHardwareException;

/**
 * Generic definition of Hygrometry Sensor (or a class which can read
 * Hygrometry)
 *
 */
public interface HygrometrySensor {

    /**
     * A failed hardware read surfaces as the checked FcsHardwareException.
     */
    public abstract double readHygrometry() throws FcsHardwareException;
}
