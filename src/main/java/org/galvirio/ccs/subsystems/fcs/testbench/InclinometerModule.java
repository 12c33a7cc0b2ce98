/*
 * Module that stores one angle value and hands it back unchanged when read.
 */
package org.galvirio.ccs.subsystems.fcs.testbench;

import org.galvirio.ccs.framework.Module;

public class InclinometerModule extends Module {
    
    /**
     * Starts at zero; package-private, so only code in this package can set it.
     */
    long angle;

    public InclinometerModule(String aName, int aTickMillis) {
        super(aName, aTickMillis);
    }
    
    public long readAngle() {
        return angle;
    }
    
}
