/*
 * Identifies an alert by its id alone: equality and hash ignore the description, so two alerts
 * with one id and different text count as the same alert.
 */
package org.galvirio.ccs.bus.data;

import java.io.Serializable;
import java.util.Objects;

/** An alert an agent can raise: an id, unique within the agent, and what it is about. */
public class Alert implements Serializable {

    private static final long serialVersionUID = 1L;
    private final String alertId;
    private final String description;

    public Alert(String alertId, String description) {
        this.alertId = alertId;
        this.description = description;
    }

    public String getAlertId() {
        return alertId;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public boolean equals(Object o) {
        // A null id equals another null id, and Objects.hashCode gives 0 for it.
        return o instanceof Alert && Objects.equals(alertId, ((Alert) o).alertId);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(alertId);
    }

    @Override
    public String toString() {
        return alertId + " (" + description + ")";
    }
}
