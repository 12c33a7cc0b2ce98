/*
 * Classifies the changes between two notifications for the same alert as a list of change types.
 */
package org.galvirio.ccs.subsystem.alertdispatcher;

import java.util.List;

public interface AlertNotificationComparator {

    public enum AlertNotificationType {
        RAISED, UPDATED, CLEARED, ACKNOWLEDGED, UNACKNOWLEDGED, UNCHANGED
    };

    public List<AlertNotificationType> diff(AlertNotification oldAlert, AlertNotification newAlert);

}
