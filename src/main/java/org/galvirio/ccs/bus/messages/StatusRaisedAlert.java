/*
 * Reports one raised alert together with the agent's updated RaisedAlertSummary. The parent class
 * embeds and encodes only the summary, so the alert, its state and its cause travel as extra
 * fields here.
 */
package org.galvirio.ccs.bus.messages;

import org.galvirio.ccs.bus.data.Alert;
import org.galvirio.ccs.bus.data.RaisedAlertSummary;
import org.galvirio.ccs.bus.states.AlertState;

/** Sent when an agent raises an alert: the alert, its severity and cause, and the new summary. */
public class StatusRaisedAlert extends StatusRaisedAlertSummary {

    private static final long serialVersionUID = 1L;
    private final Alert alert;
    private final AlertState alertState;
    private final String cause;

    public StatusRaisedAlert(RaisedAlertSummary summary, Alert alert, AlertState alertState, String cause) {
        // The summary text reads "alert <id> <state>: <cause>". The id is read before any field is
        // set, so a null alert fails here.
        super(summary, "alert " + alert.getAlertId() + " " + alertState + ": " + cause);
        this.alert = alert;
        this.alertState = alertState;
        this.cause = cause;
    }

    public Alert getRaisedAlert() {
        return alert;
    }

    public AlertState getRaisedAlertState() {
        return alertState;
    }

    public String getCause() {
        return cause;
    }
}
