package org.galvirio.ccs.framework;

import org.galvirio.ccs.bus.data.Alert;
import org.galvirio.ccs.bus.states.AlertState;

/** Decides whether a raised alert may be cleared, when someone asks to clear it. */
public interface ClearAlertHandler {

    /** The answer to a request to clear an alert. */
    enum ClearAlertCode {
        /** The alert may be cleared. */
        CLEAR_ALERT,
        /** The alert must stay: its condition still holds. */
        DONT_CLEAR_ALERT,
        /** The handler does not know this alert; it stays. */
        UNKNOWN_ALERT
    }

    ClearAlertCode canClearAlert(Alert alert, AlertState alertState);
}
