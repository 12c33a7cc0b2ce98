/*
 * Holds an inclinometer angle as a framework module and returns the stored value on request.
 */
package org.galvirio.ccs.subsystems.fcs.testbench.LPC;

import org.galvirio.ccs.framework.Module;

public class LPCInclinometerModule extends Module {

    private long angle;

    public LPCInclinometerModule(String aName, int aTickMillis) {
        super(aName, aTickMillis);
    }

    public long readAngle() {
        return this.angle;
    }

}
