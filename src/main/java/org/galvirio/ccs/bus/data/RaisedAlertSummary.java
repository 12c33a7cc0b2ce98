package org.galvirio.ccs.bus.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.galvirio.ccs.RaisedAlertBookkeeper;
import org.galvirio.ccs.bus.states.AlertState;

/**
 * The alerts an agent has raised and not cleared, as they were when the summary was made: the
 * history of each, by alert id, and the worst latest severity among them.
 */
public class RaisedAlertSummary implements Serializable {

    private static final long serialVersionUID = 1L;
    private final LinkedHashMap<String, RaisedAlertHistory> histories = new LinkedHashMap<>();

    public RaisedAlertSummary() {
    }

    /** A snapshot of the alerts the bookkeeper holds now. */
    public RaisedAlertSummary(RaisedAlertBookkeeper bookkeeper) {
        for (Map.Entry<String, RaisedAlertHistory> e : bookkeeper.getHistories().entrySet()) {
            histories.put(e.getKey(), new RaisedAlertHistory(e.getValue()));
        }
    }

    /** The history of the alert of that id, or null if it is not raised. */
    public RaisedAlertHistory getRaisedAlert(String alertId) {
        return histories.get(alertId);
    }

    public Collection<RaisedAlertHistory> getAllRaisedAlertHistories() {
        return new ArrayList<>(histories.values());
    }

    /** The worst latest severity of the raised alerts; NOMINAL when there is none. */
    public AlertState getAlertState() {
        AlertState worst = AlertState.NOMINAL;
        for (RaisedAlertHistory h : histories.values()) {
            if (h.getLatestAlertState().compareTo(worst) > 0) {
                worst = h.getLatestAlertState();
            }
        }
        return worst;
    }

    @Override
    public String toString() {
        return getAlertState() + " " + histories.values();
    }
}
