package org.galvirio.ccs;

import java.util.LinkedHashMap;
import java.util.Map;

import org.galvirio.ccs.bus.data.Alert;
import org.galvirio.ccs.bus.data.RaisedAlertHistory;
import org.galvirio.ccs.bus.states.AlertState;
import org.galvirio.ccs.utilities.taitime.CCSTimeStamp;

/** Keeps the history of each alert raised and not yet cleared, by alert id. */
public class RaisedAlertBookkeeper {

    private final Map<String, RaisedAlertHistory> histories = new LinkedHashMap<>();

    /** Adds a raise to the alert's history, starting one if the alert is not raised. */
    public synchronized RaisedAlertHistory raiseAlert(Alert alert, AlertState state, CCSTimeStamp timeStamp, String cause) {
        RaisedAlertHistory h = histories.computeIfAbsent(alert.getAlertId(), k -> new RaisedAlertHistory());
        h.addAlertInstance(alert, state, timeStamp, cause);
        return h;
    }

    /** The history of a raised alert, or null. */
    public synchronized RaisedAlertHistory getHistory(String alertId) {
        return histories.get(alertId);
    }

    /** Drops the alert's history; false if it was not raised. */
    public synchronized boolean clearAlert(String alertId) {
        return histories.remove(alertId) != null;
    }

    /** The histories by alert id, as copies. */
    public synchronized Map<String, RaisedAlertHistory> getHistories() {
        Map<String, RaisedAlertHistory> out = new LinkedHashMap<>();
        histories.forEach((k, v) -> out.put(k, new RaisedAlertHistory(v)));
        return out;
    }
}
