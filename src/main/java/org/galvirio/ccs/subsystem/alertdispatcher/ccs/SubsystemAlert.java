/*
 * Represents one alert registered by a subsystem, identified by "subsystem/alertId" and carrying
 * runtime state. updateSeverity, acknowledge, unacknowledge and setCleared change that state
 * through volatile fields. Equality, hashing and ordering depend only on the full id, so an alert
 * keeps its place in sets and sorted collections as its state changes.
 */
package org.galvirio.ccs.subsystem.alertdispatcher.ccs;

import java.util.HashMap;
import java.util.Map;

import net.sf.ehcache.util.concurrent.ConcurrentHashMap;

import org.galvirio.ccs.bus.data.Alert;
import org.galvirio.ccs.bus.states.AlertState;

public class SubsystemAlert implements Comparable<SubsystemAlert> {

    private final String subsystemName;
    private final Alert alert;
    private final Map<String, String> tags = new ConcurrentHashMap<>();
    private volatile AlertState currentSeverity = AlertState.NOMINAL;
    /**
     * Latched peak: only updateSeverity raises it and only setCleared resets it.
     */
    private volatile AlertState highestSeverity = AlertState.NOMINAL;
    private volatile String cause = "";
    private volatile boolean isAcknowledged = false;
    private volatile String acknowledgedBy = "";
    private volatile String acknowledgedMsg = "";
    private volatile boolean isCleared = false;

    SubsystemAlert(String subsystemName, String alertId, String description) {
        this.alert = new Alert(alertId, description);
        this.subsystemName = subsystemName;
    }

    private void reset() {
        currentSeverity = AlertState.NOMINAL;
        highestSeverity = AlertState.NOMINAL;
        cause = "";
        isAcknowledged = false;
        acknowledgedBy = "";
        acknowledgedMsg = "";
        isCleared = false;
    }

    public String getSubsystemName() {
        return subsystemName;
    }

    public String getAlertId() {
        return alert.getAlertId();
    }

    public String getDescription() {
        return alert.getDescription();
    }

    /**
     * Example: subsystem "heater" and id "fault_1" give "heater/fault_1".
     */
    public String getFullAlertId() {
        return subsystemName + "/" + getAlertId();
    }

    public void addTagValue(String tag, String value) {
        tags.put(tag, value);
    }

    public Map<String, String> getTags() {
        // Returns a snapshot, so callers cannot change this alert's tags.
        return new HashMap<>(tags);
    }

    /**
     * Any update marks the alert active again. Rank is the enum ordinal: a higher-ranked state
     * followed by a lower one leaves current at the lower and highest at the higher.
     */
    public void updateSeverity(AlertState severity, String cause) {
        isCleared = false;
        currentSeverity = severity;
        if (severity.ordinal() > highestSeverity.ordinal()) {
            highestSeverity = severity;
        }
        this.cause = cause;
    }

    public void setCleared() {
        // The reset drops severity, peak, cause and acknowledgement and sets the cleared flag to
        // false, so the flag must be set to true after it.
        reset();
        isCleared = true;
    }

    /**
     * Acknowledging also marks the alert uncleared.
     */
    public void acknowledge(String user, String msg) {
        isCleared = false;
        isAcknowledged = true;
        acknowledgedBy = user;
        acknowledgedMsg = msg;
    }

    /**
     * Leaves severity and clear state untouched.
     */
    public void unacknowledge() {
        isAcknowledged = false;
        acknowledgedBy = "";
        acknowledgedMsg = "";
    }

    public AlertState getSeverity() {
        return currentSeverity;
    }

    public AlertState getHighestSeverity() {
        return highestSeverity;
    }

    public boolean isAcknowledged() {
        return isAcknowledged;
    }

    public String getAcknowledgedBy() {
        return acknowledgedBy;
    }

    public boolean isCleared() {
        return isCleared;
    }

    public String getCause() {
        return cause;
    }

    @Override
    public int compareTo(SubsystemAlert t) {
        return getFullAlertId().compareTo(t.getFullAlertId());
    }

    @Override
    public int hashCode() {
        return getFullAlertId().hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }

        SubsystemAlert other = (SubsystemAlert) obj;
        return getFullAlertId().equals(other.getFullAlertId());
    }
}
