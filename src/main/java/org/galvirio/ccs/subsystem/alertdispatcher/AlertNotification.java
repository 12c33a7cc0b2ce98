/*
 * Holds the mutable state of one alert, kept in volatile fields so the queue thread and other
 * threads see each other's writes. Changing severity, acknowledgement or cleared status updates
 * lastUpdateTimestamp. Reason, description and maxSeverity can change without updating it.
 * maxSeverity tracks the highest severity set so far, ranked by enum declaration order.
 */
package org.galvirio.ccs.subsystem.alertdispatcher;

public class AlertNotification {

    private volatile String alertId = "";
    private volatile GenericAlertSeverity severity = GenericAlertSeverity.NOMINAL;
    private volatile String reason = "";

    // Optional
    private volatile GenericAlertSeverity maxSeverity = GenericAlertSeverity.NOMINAL;
    private volatile boolean acknowledged = false;
    private volatile String acknowledgedBy = "";
    private volatile boolean cleared = false;
    private volatile String description = "";

    // Timestamps
    private volatile long creationTimestamp = System.currentTimeMillis();
    private volatile long lastUpdateTimestamp = System.currentTimeMillis();

    public AlertNotification() {
    }

    // Copy constructor
    public AlertNotification(AlertNotification n) {
        this.alertId = n.getAlertId();
        this.severity = n.getSeverity();
        this.reason = n.getReason();
        this.maxSeverity = n.getMaxSeverity();
        this.acknowledged = n.isAcknowledged();
        this.acknowledgedBy = n.getAcknowledgedBy();
        this.cleared = n.isCleared();
        this.description = n.getDescription();
        this.creationTimestamp = n.creationTimestamp;
        this.lastUpdateTimestamp = n.lastUpdateTimestamp;
    }

    // Getters and setters below
    public long getCreationTimestamp() {
        return creationTimestamp;
    }

    public long getLastUpdateTimestamp() {
        return lastUpdateTimestamp;
    }

    public String getAlertId() {
        return alertId;
    }

    public void setAlertId(String alertId) {
        this.alertId = alertId;
    }

    public GenericAlertSeverity getSeverity() {
        return severity;
    }

    /**
     * A null severity throws NullPointerException at ordinal(), after the field has already been
     * assigned.
     */
    public void setSeverity(GenericAlertSeverity severity) {
        this.severity = severity;
        // maxSeverity only rises here: setting WARNING (ordinal 1) and then NOMINAL (0) leaves
        // maxSeverity at WARNING.
        if (severity.ordinal() > this.maxSeverity.ordinal()) {
            setMaxSeverity(severity);
        }
        this.lastUpdateTimestamp = System.currentTimeMillis();
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public GenericAlertSeverity getMaxSeverity() {
        return maxSeverity;
    }

    /**
     * Assigns directly with no comparison, so this can lower the maximum, and it does not touch
     * lastUpdateTimestamp.
     */
    public void setMaxSeverity(GenericAlertSeverity maxSeverity) {
        this.maxSeverity = maxSeverity;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public void setAcknowledged(boolean acknowledged) {
        this.acknowledged = acknowledged;
        // Unacknowledging clears who acknowledged, so an acknowledgedBy value set before
        // setAcknowledged(false) is lost.
        if (!acknowledged) {
            acknowledgedBy = "";
        }
        this.lastUpdateTimestamp = System.currentTimeMillis();
    }

    public String getAcknowledgedBy() {
        return acknowledgedBy;
    }

    public void setAcknowledgedBy(String acknowledgedBy) {
        this.acknowledgedBy = acknowledgedBy;
        this.lastUpdateTimestamp = System.currentTimeMillis();
    }

    public boolean isCleared() {
        return cleared;
    }

    public void setCleared(boolean cleared) {
        this.cleared = cleared;
        this.lastUpdateTimestamp = System.currentTimeMillis();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("\nAlertNotification {\n");
        sb.append("\talertId=").append(alertId).append("  ");
        sb.append("severity=").append(severity).append("  ");
        sb.append("maxSeverity=").append(maxSeverity).append("  ");
        sb.append("reason=").append(reason).append("  ");
        sb.append("acknowledged=").append(acknowledged).append("  ");
        sb.append("acknowledgedBy=").append(acknowledgedBy).append("  ");
        sb.append("cleared=").append(cleared).append("  ");
        sb.append("description=").append(description).append("\n");
        sb.append("}\n");
        return sb.toString();
    }

}
