package org.galvirio.ccs.services.alert;

import org.galvirio.ccs.bus.data.Alert;
import org.galvirio.ccs.bus.states.AlertState;

/** Told when a user acknowledges a raised alert, or takes the acknowledgement back. */
public interface AlertAcknowledgmentListener {

    void alertAcknowledged(String subsystem, Alert alert, AlertState severity, String user, String message);

    void alertUnAcknowledged(String subsystem, Alert alert);
}
