package org.galvirio.ccs.subsystems.shutter.status;

import org.galvirio.ccs.bus.Status;

/**
 * Informs a shutter subscriber whenever the shutter becomes ready for 
 * action or loses this condition.
 */
public class ReadyForActionStatus extends Status {
    
    private boolean readyForAction;
    
    /**
     * One flag, sent both when readiness is gained and when it is lost.
     */
    public ReadyForActionStatus(boolean readyForAction) {
        this.readyForAction = readyForAction;
    }
    
    public boolean isReadyForAction() {
        return readyForAction;
    }
    
}
