package org.galvirio.sal.camera.event;

import org.galvirio.sal.camera.CameraEvent;

/** Stand-in for SAL: an alert of the camera was raised, changed or cleared. */
public class AlertRaisedEvent extends CameraEvent {

    private String additionalInfo;
    private String alertId;
    private String cause;
    private int currentSeverity;
    private String description;
    private int highestSeverity;
    private boolean isCleared;
    private String origin;
    private double timestampAlertStatusChanged;

    public static Builder builder() {
        return new Builder();
    }

    /** Builds the event field by field. */
    public static class Builder {

        private final AlertRaisedEvent event = new AlertRaisedEvent();

        public Builder additionalInfo(String v) {
            event.additionalInfo = v;
            return this;
        }

        public Builder alertId(String v) {
            event.alertId = v;
            return this;
        }

        public Builder cause(String v) {
            event.cause = v;
            return this;
        }

        public Builder currentSeverity(int v) {
            event.currentSeverity = v;
            return this;
        }

        public Builder description(String v) {
            event.description = v;
            return this;
        }

        public Builder highestSeverity(int v) {
            event.highestSeverity = v;
            return this;
        }

        public Builder isCleared(boolean v) {
            event.isCleared = v;
            return this;
        }

        public Builder origin(String v) {
            event.origin = v;
            return this;
        }

        public Builder timestampAlertStatusChanged(double v) {
            event.timestampAlertStatusChanged = v;
            return this;
        }

        public AlertRaisedEvent build() {
            return event;
        }
    }

    public String getAdditionalInfo() {
        return additionalInfo;
    }

    public String getAlertId() {
        return alertId;
    }

    public String getCause() {
        return cause;
    }

    public int getCurrentSeverity() {
        return currentSeverity;
    }

    public String getDescription() {
        return description;
    }

    public int getHighestSeverity() {
        return highestSeverity;
    }

    public boolean isCleared() {
        return isCleared;
    }

    public String getOrigin() {
        return origin;
    }

    public double getTimestampAlertStatusChanged() {
        return timestampAlertStatusChanged;
    }

    @Override
    public String toString() {
        return "AlertRaisedEvent{alertId=" + alertId + ", currentSeverity=" + currentSeverity + ", highestSeverity="
                + highestSeverity + ", isCleared=" + isCleared + ", origin=" + origin + ", cause=" + cause + '}';
    }
}
