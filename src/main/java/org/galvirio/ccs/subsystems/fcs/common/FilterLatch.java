/*
 * Declares what a filter latch exposes: its name, its lock, unlock and filter-presence sensors,
 * its lock status and whether its controller is in fault.
 */
package org.galvirio.ccs.subsystems.fcs.common;

import org.galvirio.ccs.subsystems.fcs.FcsEnumerations;
import org.galvirio.ccs.subsystems.fcs.NumericSensor;

public interface FilterLatch {

    String getName();
    
    NumericSensor getLockSensor();

    NumericSensor getUnlockSensor();

    NumericSensor getFilterPresenceSensor();
    
    FcsEnumerations.LockStatus getLockStatus();

    public boolean isControllerInFault();
}
