/*
 * Treats the clamp as locked only when a freshly read presence sensor value lies strictly between
 * valueMin and valueMax, so 0 and 300 give false.
 */
package org.galvirio.ccs.subsystems.fcs.drivers;

import org.galvirio.ccs.subsystems.fcs.FilterClampModule;


public class CanOpenFilterClampModule extends FilterClampModule {

    int valueMin=0;
    int valueMax=300;
        @Override
        public boolean isLocked() {
        getFilterPresenceSensor().updateValue();
        if ((getFilterPresenceSensor().getValue() > valueMin) &&
           (getFilterPresenceSensor().getValue() < valueMax))
           return true;
        else return false;
        }


}
