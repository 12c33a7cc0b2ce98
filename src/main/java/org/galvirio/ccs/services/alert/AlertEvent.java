/*
 * Holds one alert notification: the agent it came from, either a single alert or a list of cleared
 * ids, the sender's alert summary and an event type. A raise uses the first constructor and a
 * clear uses the second; connection, update and disconnection events pass a null alert.
 */
package org.galvirio.ccs.services.alert;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.galvirio.ccs.bus.data.Alert;
import org.galvirio.ccs.bus.data.RaisedAlertHistory;
import org.galvirio.ccs.bus.data.RaisedAlertSummary;
import org.galvirio.ccs.bus.states.AlertState;

/** An alert raised or cleared by an agent (the source), with that agent's alert summary. */
public class AlertEvent {

    public enum AlertEventType {
        ALERT_RAISED, ALERT_CLEARED, ALERT_UPDATE, AGENT_CONNECTION, AGENT_DISCONNECTION
    }

    private final String source;
    private final Alert alert;
    private final List<String> clearedIds;
    private final RaisedAlertSummary summary;
    private final AlertEventType type;

    public AlertEvent(String source, Alert alert, RaisedAlertSummary summary, AlertEventType type) {
        this.source = source;
        this.alert = alert;
        this.clearedIds = Collections.emptyList();
        this.summary = summary;
        this.type = type;
    }

    /**
     * The array is cloned and wrapped as unmodifiable, so later changes to the caller's array do
     * not reach the event, and any attempt to edit the list throws.
     */
    public AlertEvent(String source, String[] clearedIds, RaisedAlertSummary summary, AlertEventType type) {
        this.source = source;
        this.alert = null;
        this.clearedIds = Collections.unmodifiableList(Arrays.asList(clearedIds.clone()));
        this.summary = summary;
        this.type = type;
    }

    public String getSource() {
        return source;
    }

    public Alert getAlert() {
        return alert;
    }

    public List<String> getClearedIds() {
        return clearedIds;
    }

    public RaisedAlertSummary getSummary() {
        return summary;
    }

    public AlertEventType getType() {
        return type;
    }

    /** The latest severity of the event's alert, from the summary; NOMINAL when it is not raised. */
    public AlertState getLevel() {
        // Looks the alert up in the summary by its id. A null alert, a null summary or an id
        // missing from the summary, as after a clear, all give NOMINAL.
        RaisedAlertHistory h = alert == null || summary == null ? null : summary.getRaisedAlert(alert.getAlertId());
        return h == null ? AlertState.NOMINAL : h.getLatestAlertState();
    }

    @Override
    public String toString() {
        // Example: a clear of a and b from agent mon prints ALERT_CLEARED from mon [a, b].
        return type + " from " + source + (alert != null ? " " + alert.getAlertId() + " " + getLevel() : "")
                + (clearedIds.isEmpty() ? "" : " " + clearedIds);
    }
}
