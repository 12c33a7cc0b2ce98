package org.galvirio.sal.watcher.command;

import org.galvirio.sal.SALCommand;

/** Stand-in for SAL: acknowledges a Watcher alarm at a severity. */
public class AcknowledgeCommand extends SALCommand {

    private final String name;
    private final int severity;
    private final String acknowledgedBy;

    public AcknowledgeCommand(String name, int severity, String acknowledgedBy) {
        this.name = name;
        this.severity = severity;
        this.acknowledgedBy = acknowledgedBy;
    }

    public String getName() {
        return name;
    }

    public int getSeverity() {
        return severity;
    }

    public String getAcknowledgedBy() {
        return acknowledgedBy;
    }
}
