package org.galvirio.ccs.bus.messages;

import org.galvirio.ccs.bus.data.RaisedAlertSummary;

/** Sent when an agent clears alerts: their ids, and the summary left. */
public class StatusClearedAlert extends StatusRaisedAlertSummary {

    private static final long serialVersionUID = 1L;
    private final String[] clearedIds;

    public StatusClearedAlert(RaisedAlertSummary summary, String[] clearedIds) {
        super(summary, "cleared alerts " + String.join(",", clearedIds));
        this.clearedIds = clearedIds.clone();
    }

    public String[] getClearedAlertIds() {
        return clearedIds.clone();
    }
}
