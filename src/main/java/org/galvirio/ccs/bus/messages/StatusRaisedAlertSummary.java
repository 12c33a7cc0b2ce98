package org.galvirio.ccs.bus.messages;

import org.galvirio.ccs.bus.data.RaisedAlertSummary;

/**
 * The alerts an agent has raised and not cleared. Sent when the agent starts and when an alert
 * is acknowledged; its subclasses tell of one alert raised or of alerts cleared.
 */
public class StatusRaisedAlertSummary extends StatusMessage<RaisedAlertSummary, String> {

    private static final long serialVersionUID = 1L;

    public StatusRaisedAlertSummary(RaisedAlertSummary summary) {
        this(summary, "alerts " + summary.getAlertState());
    }

    protected StatusRaisedAlertSummary(RaisedAlertSummary summary, String text) {
        super(RaisedAlertSummary.class, summary, text);
    }

    public RaisedAlertSummary getRaisedAlertSummary() {
        return getObject();
    }

    @Override
    protected String encodeObject(RaisedAlertSummary obj) {
        return String.valueOf(obj);
    }
}
