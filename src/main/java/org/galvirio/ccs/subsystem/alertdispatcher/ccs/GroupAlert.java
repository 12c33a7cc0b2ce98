/*
 * Groups several subsystem alerts under one id and reports their combined state as a single
 * notification. Alerts added through addSubsystemAlert are deduplicated by full id, indexed by
 * that id, and pass on their tags. Each tag value is stripped from the shared description, the one
 * field changed after construction. Acknowledgement, clearing, severity, acknowledging users and
 * cause are recomputed from the member alerts on every call, and toAlertNotification gathers them
 * into one AlertNotification.
 */
package org.galvirio.ccs.subsystem.alertdispatcher.ccs;

import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import org.galvirio.ccs.bus.states.AlertState;
import org.galvirio.ccs.subsystem.alertdispatcher.AlertNotification;
import org.galvirio.ccs.subsystem.alertdispatcher.GenericAlertSeverity;

public class GroupAlert {

    private final String alertId;
    private String description;
    /**
     * Membership uses SubsystemAlert equality, so two alerts with the same full id count once;
     * iteration follows insertion order.
     */
    private final Set<SubsystemAlert> alerts = new CopyOnWriteArraySet<>();
    private final Map<String, SubsystemAlert> alertsMapByFullAlertId = new ConcurrentHashMap<>();
    private final Map<String, Set<String>> tagsMap = new ConcurrentHashMap<>();

    private final AlertSeverityMapper severityMapper;

    public GroupAlert(String alertId, String description) {
        this(alertId, description, null);
    }

    public GroupAlert(String alertId, String description, AlertSeverityMapper severityMapper) {
        this.alertId = alertId;
        this.description = description;
        this.severityMapper = severityMapper;
    }

    public String getAlertId() {
        return alertId;
    }

    public String getDescription() {
        // The stored description is kept raw; capitalisation, a trailing period and whitespace
        // collapsing are applied on each read.
        return finalize(description);
    }

    public void addSubsystemAlert(SubsystemAlert alert) {
        // add returns false for an alert whose full id is already present, so a duplicate neither
        // registers its tags again nor replaces the indexed instance.
        if (alerts.add(alert)) {
            for (Map.Entry<String, String> e : alert.getTags().entrySet()) {
                addTagValue(e.getKey(), e.getValue());
            }
            alertsMapByFullAlertId.put(alert.getFullAlertId(), alert);
        }
    }

    public SubsystemAlert getSubsystemAlertForFullAlertId(String fullAlertId) {
        return alertsMapByFullAlertId.get(fullAlertId);
    }

    public Set<SubsystemAlert> getSubsystemAlerts() {
        return alerts;
    }

    /**
     * Removes the value from the description in its exact case and in all upper case, then records
     * it under the tag. Example: with description "Temperature high on REB2" and value "reb2", the
     * first replace finds nothing and the second removes "REB2", leaving "Temperature high on";
     * other casings such as "Reb2" would stay. The lock keeps the two read-modify-write steps on
     * description from interleaving between threads.
     */
    public void addTagValue(String tag, String value) {
        synchronized (this) {
            description = description.replace(value, "").trim();
            description = description.replace(value.toUpperCase(), "").trim();
        }
        tagsMap.computeIfAbsent(tag, k -> ConcurrentHashMap.newKeySet()).add(value);
    }

    public Set<String> getTags() {
        return tagsMap.keySet();
    }

    public Set<String> getTagValues(String tag) {
        return tagsMap.get(tag);
    }

    /**
     * Example: "heater   over limit" becomes "Heater   over limit." and then "Heater over limit.";
     * null and empty input come back unchanged.
     */
    private static String finalize(String text) {
        if (text == null || text.isEmpty()) {
            return text;
        }
        text = text.substring(0, 1).toUpperCase() + text.substring(1);
        if (!text.endsWith(".")) {
            text += ".";
        }
        return text.replaceAll("\\s+", " ");
    }

    /**
     * An alert blocks acknowledgement only while it is both uncleared and unacknowledged, so a
     * group with no alerts, or only cleared ones, counts as acknowledged.
     */
    boolean isAcknowledged() {
        for (SubsystemAlert alert : alerts) {
            if (!alert.isCleared() && !alert.isAcknowledged()) {
                return false;
            }
        }
        return true;
    }

    boolean isCleared() {
        if (alerts.isEmpty()) {
            return true;
        }
        for (SubsystemAlert alert : alerts) {
            if (!alert.isCleared()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Collects distinct non-blank user names from uncleared alerts; the result reads like "[opA,
     * opB]" in HashSet order, or "" when there are none.
     */
    String getAcknowledgedBy() {
        Set<String> result = new HashSet<>();
        for (SubsystemAlert alert : alerts) {
            if (!alert.isCleared()) {
                String ack = alert.getAcknowledgedBy();
                if (ack != null && !ack.isBlank()) {
                    result.add(ack);
                }      
            }
        }
        return result.isEmpty() ? "" : result.toString();
    }

    /**
     * Ranks states by enum ordinal, starting from NOMINAL, so an empty group or one whose alerts
     * are all cleared reports NOMINAL; getHighestSeverity applies the same rule to each alert's
     * latched peak.
     */
    AlertState getSeverity() {
        AlertState state = AlertState.NOMINAL;
        for (SubsystemAlert alert : alerts) {
            if (alert.isCleared()) {
                continue;
            }
            AlertState alertSeverity = alert.getSeverity();
            if (alertSeverity.ordinal() > state.ordinal()) {
                state = alertSeverity;
            }
        }
        return state;
    }

    AlertState getHighestSeverity() {
        AlertState state = AlertState.NOMINAL;
        for (SubsystemAlert alert : alerts) {
            if (alert.isCleared()) {
                continue;
            }
            AlertState alertSeverity = alert.getHighestSeverity();
            if (alertSeverity.ordinal() > state.ordinal()) {
                state = alertSeverity;
            }
        }
        return state;
    }

    GenericAlertSeverity getGenericAlertSeverity(AlertState severity) {
        if (severityMapper != null) {
            return severityMapper.map(alertId, severity);
        }
        return AlertSeverityMapper.defaultMap(severity);
    }

    /**
     * Writes one newline-terminated line per uncleared alert: full id, current severity in
     * parentheses, cause, and "(ack'ed)" if acknowledged. The result is empty when every alert is
     * cleared.
     */
    String getCause() {
        StringBuilder sb = new StringBuilder();
        for (SubsystemAlert alert : alerts) {
            if (alert.isCleared()) {
                continue;
            }
            sb.append(alert.getFullAlertId()).append(" (").append(alert.getSeverity()).append(") ").append(alert.getCause());
            if (alert.isAcknowledged()) {
                sb.append(" (ack'ed)");
            }
            sb.append("\n");
        }
        return sb.toString();
    }

    public AlertNotification toAlertNotification() {
        AlertNotification notification = new AlertNotification();
        notification.setAlertId(alertId);
        notification.setDescription(getDescription());
        notification.setAcknowledged(isAcknowledged());
        notification.setCleared(isCleared());
        notification.setAcknowledgedBy(getAcknowledgedBy());
        notification.setSeverity(getGenericAlertSeverity(getSeverity()));
        notification.setMaxSeverity(getGenericAlertSeverity(getHighestSeverity()));
        notification.setReason(getCause());
        return notification;
    }

    @Override
    public int hashCode() {
        // Hashes the id only; equals also requires equal ids, so equal groups always share a hash.
        int hash = 5;
        hash = 47 * hash + Objects.hashCode(this.alertId);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final GroupAlert other = (GroupAlert) obj;
        if (!other.getAlertId().equals(this.alertId)) {
            return false;
        }
        // Compares the raw description, so two groups with the same id differ once tag stripping
        // has left them different text.
        if (!other.description.equals(this.description)) {
            return false;
        }
        if (!other.alerts.equals(this.alerts)) {
            return false;
        }
        if (!other.alertsMapByFullAlertId.equals(this.alertsMapByFullAlertId)) {
            return false;
        }
        return other.tagsMap.equals(this.tagsMap);
    }
}
