package org.galvirio.ccs.subsystem.mcm;

import org.galvirio.ccs.bus.data.Alert;

/** An alarm raised by a minion while the master control module waited on it. */
public class AlertException extends RuntimeException {

    private static final long serialVersionUID = 1L;
    protected final Alert alert;

    public AlertException(String msg, Alert alert) {
        super(msg);
        this.alert = alert;
    }
}
