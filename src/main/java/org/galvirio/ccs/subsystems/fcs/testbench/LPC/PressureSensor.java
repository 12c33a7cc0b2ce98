/*
 * Declares one pressure read that may fail with a hardware exception.
 */
package org.galvirio.ccs.subsystems.fcs.testbench.LPC;

import org.galvirio.ccs.subsystems.fcs.errors.FcsHardwareException;

public interface PressureSensor {

    double readPressure() throws FcsHardwareException;

}
