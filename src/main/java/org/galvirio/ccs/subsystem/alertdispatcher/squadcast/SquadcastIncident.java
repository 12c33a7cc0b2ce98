/*
 * Builds the JSON body posted to the Squadcast webhook from an alert notification.
 * fromAlertNotification copies the alert's id, reason and description into the incident. It sets
 * the status to "resolve" for NOMINAL severity and to "trigger" for any other. It then replaces
 * the tags with the alert id and a severity value paired with a display color. The handler adds
 * further tags through getTags before the incident is serialized, and alertId is written under the
 * JSON name "event_id".
 */
package org.galvirio.ccs.subsystem.alertdispatcher.squadcast;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.galvirio.ccs.subsystem.alertdispatcher.AlertNotification;
import org.galvirio.ccs.subsystem.alertdispatcher.GenericAlertSeverity;

/**
 * A POJO that models a Squadcast incident payload.
 */
public class SquadcastIncident {

    @JsonProperty("event_id")
    public String alertId = "TestAlertId";
    public String message = "";
    public String description = "";
    public String status = "trigger";
    /**
     * Kept final, so setTags copies entries into this LinkedHashMap instead of swapping the
     * reference. Tags put later keep their insertion order.
     */
    public final Map<String, Object> tags = new LinkedHashMap<>();

    public static SquadcastIncident fromAlertNotification(AlertNotification notif) {
        SquadcastIncident incident = new SquadcastIncident();
        incident.setAlertId(notif.getAlertId());
        incident.setMessage(notif.getReason());
        incident.setDescription(notif.getDescription());
        // Only NOMINAL resolves; WARNING and ALARM_CRITICAL, for example, both yield "trigger".
        incident.setStatus(notif.getSeverity() == GenericAlertSeverity.NOMINAL
                ? "resolve"
                : "trigger");

        Map<String, Object> tags = new HashMap<>();
        // Reads back the id set just above, so this tag equals notif.getAlertId().
        tags.put("alertId", incident.getAlertId());
        tags.put("severity", new SeverityWithColor(notif.getSeverity()));

        incident.setTags(tags);

        return incident;
    }

    public String getAlertId() {
        return alertId;
    }

    public void setAlertId(String alertId) {
        this.alertId = alertId;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Map<String, Object> getTags() {
        return tags;
    }

    public void setTags(Map<String, Object> tags) {
        // Replaces rather than merges: any tags already present are dropped before the new ones
        // are copied in.
        this.tags.clear();
        this.tags.putAll(tags);
    }

    @Override
    public String toString() {
        return "SquadcastIncident{" + "alertId="
                + alertId + ", message="
                + message + ", description="
                + description + ", status="
                + status + ", tags="
                + tags + '}';
    }

    static class SeverityWithColor {

        public final String value;
        public final String color;

        SeverityWithColor(GenericAlertSeverity state) {
            this.value = state.name();
            // value keeps the enum constant's name, and any severity not listed below gets an
            // empty color string.
            switch (state) {
                case ALARM_CRITICAL:
                    this.color = "#de16fb";
                    break;
                case ALARM_SERIOUS:
                    this.color = "#FD1802";
                    break;
                case WARNING:
                    this.color = "#FDE602";
                    break;
                case NOMINAL:
                    this.color = "#2FD116";
                    break;
                default:
                    this.color = "";
            }
        }
    }
}
