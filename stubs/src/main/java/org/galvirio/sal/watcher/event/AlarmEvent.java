package org.galvirio.sal.watcher.event;

import org.galvirio.sal.SALEvent;

/** Stand-in for SAL: the state of one Watcher alarm. */
public class AlarmEvent extends SALEvent {

    private final String name;
    private final int severity;
    private final int maxSeverity;
    private final boolean acknowledged;
    private final String acknowledgedBy;
    private final String reason;

    public AlarmEvent(String name, int severity, int maxSeverity, boolean acknowledged, String acknowledgedBy, String reason) {
        this.name = name;
        this.severity = severity;
        this.maxSeverity = maxSeverity;
        this.acknowledged = acknowledged;
        this.acknowledgedBy = acknowledgedBy;
        this.reason = reason;
    }

    public String getName() {
        return name;
    }

    public int getSeverity() {
        return severity;
    }

    public int getMaxSeverity() {
        return maxSeverity;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public String getAcknowledgedBy() {
        return acknowledgedBy;
    }

    public String getReason() {
        return reason;
    }

    @Override
    public String toString() {
        return "AlarmEvent{name=" + name + ", severity=" + severity + ", maxSeverity=" + maxSeverity + ", acknowledged="
                + acknowledged + ", acknowledgedBy=" + acknowledgedBy + ", reason=" + reason + '}';
    }
}
