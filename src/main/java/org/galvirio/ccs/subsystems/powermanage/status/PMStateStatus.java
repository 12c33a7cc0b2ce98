/*
 * Wraps a PMState in a bus Status, so its text form shows the inherited origin, time stamp, state
 * and summary, followed by the PMState.
 */
package org.galvirio.ccs.subsystems.powermanage.status;

import org.galvirio.ccs.bus.Status;
import org.galvirio.ccs.subsystems.powermanage.data.PMState;

public class PMStateStatus extends Status{

    private PMState pmState;
    
    /**
     * A null pmState is stored as given and shows as "null" in toString.
     */
    public PMStateStatus(PMState pmState) {
        this.pmState = pmState;
    }

    public PMState getPMState() {
        return pmState;
    }

    @Override
    public String toString() {
        return "PMStateStatus("+origin+") @"+timeStamp+" : ["+state+"] "+summary+" ("+pmState+")"; 
    }

    
}
