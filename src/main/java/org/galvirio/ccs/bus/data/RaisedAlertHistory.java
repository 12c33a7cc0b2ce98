/*
 * Records each raise of an alert in order, keeps a running maximum of the severities seen and
 * holds an optional acknowledgement. addAlertInstance both appends a raise and updates that
 * maximum. The getLatest methods read the last appended raise, so at least one raise must be added
 * before they are called. The copy constructor takes a snapshot that later raises to the original
 * do not change.
 */
package org.galvirio.ccs.bus.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.galvirio.ccs.bus.states.AlertState;
import org.galvirio.ccs.utilities.taitime.CCSTimeStamp;

/**
 * What became of one alert since it was first raised: each time it was raised, at which
 * severity and why, the highest severity it reached, and whether a user acknowledged it.
 */
public class RaisedAlertHistory implements Serializable {

    private static final long serialVersionUID = 1L;

    /** One raise of the alert. */
    public static class RaisedAlertInstance implements Serializable {

        private static final long serialVersionUID = 1L;
        private final Alert alert;
        private final AlertState alertState;
        private final CCSTimeStamp timeStamp;
        private final String cause;

        public RaisedAlertInstance(Alert alert, AlertState alertState, CCSTimeStamp timeStamp, String cause) {
            this.alert = alert;
            this.alertState = alertState;
            this.timeStamp = timeStamp;
            this.cause = cause;
        }

        public Alert getAlert() {
            return alert;
        }

        public AlertState getAlertState() {
            return alertState;
        }

        public CCSTimeStamp getCCSTimeStamp() {
            return timeStamp;
        }

        public String getCause() {
            return cause;
        }
    }

    /** Who acknowledged the alert, and what they said. */
    public static class Acknowledgement implements Serializable {

        private static final long serialVersionUID = 1L;
        public final String user;
        public final String message;

        public Acknowledgement(String user, String message) {
            this.user = user;
            this.message = message;
        }
    }

    /**
     * Appended in call order and never removed; the last element is the latest raise.
     */
    private final List<RaisedAlertInstance> instances = new ArrayList<>();
    /**
     * Starts at NOMINAL, so a raise at NOMINAL leaves it unchanged and any state compared as
     * higher replaces it.
     */
    private AlertState highestState = AlertState.NOMINAL;
    private Acknowledgement acknowledgement;

    public RaisedAlertHistory() {
    }

    /** A copy of the given history. */
    public RaisedAlertHistory(RaisedAlertHistory other) {
        // A new list is filled, but the instances themselves are shared; they have only final
        // fields.
        instances.addAll(other.instances);
        highestState = other.highestState;
        acknowledgement = other.acknowledgement;
    }

    public void addAlertInstance(Alert alert, AlertState state, CCSTimeStamp timeStamp, String cause) {
        instances.add(new RaisedAlertInstance(alert, state, timeStamp, cause));
        // Enum compareTo follows declaration order in AlertState. The maximum never drops, so a
        // later, less severe raise changes the latest state but not this one.
        if (state.compareTo(highestState) > 0) {
            highestState = state;
        }
    }

    public List<RaisedAlertInstance> getRaisedAlertInstancesList() {
        // Read-only view over the live list: later raises show through it, and any attempt to
        // change it throws UnsupportedOperationException.
        return Collections.unmodifiableList(instances);
    }

    private RaisedAlertInstance latest() {
        // With no raise recorded this calls get(-1) and throws IndexOutOfBoundsException, as do
        // every getLatest method and toString.
        return instances.get(instances.size() - 1);
    }

    public Alert getLatestAlert() {
        return latest().getAlert();
    }

    public AlertState getLatestAlertState() {
        return latest().getAlertState();
    }

    public String getLatestAlertCause() {
        return latest().getCause();
    }

    public CCSTimeStamp getLatestAlertCCSTimeStamp() {
        return latest().getCCSTimeStamp();
    }

    public AlertState getHighestAlertState() {
        return highestState;
    }

    public int getNRaisedAlerts() {
        return instances.size();
    }

    public boolean isAcknowledged() {
        return acknowledgement != null;
    }

    public Acknowledgement getAcknowledgement() {
        return acknowledgement;
    }

    /** Acknowledges the alert as the given user; null takes the acknowledgement back. */
    public void setAcknowledgement(Acknowledgement acknowledgement) {
        // isAcknowledged checks only that one is present; later raises do not clear it.
        this.acknowledgement = acknowledgement;
    }

    @Override
    public String toString() {
        return getLatestAlert().getAlertId() + " " + getLatestAlertState() + " (" + getLatestAlertCause() + ")"
                + (isAcknowledged() ? " acknowledged by " + acknowledgement.user : "");
    }
}
