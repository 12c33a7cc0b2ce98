package org.galvirio.ccs.subsystem.alertdispatcher;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reports which kinds of change separate an old notification from a new one. The result always
 * holds at least one type, in the fixed order UPDATED, then ACKNOWLEDGED or UNACKNOWLEDGED, then
 * CLEARED. For example, a severity change plus clearing gives [UPDATED, CLEARED].
 */
public class DefaultAlertNotificationComparator implements AlertNotificationComparator {

    private static final Logger LOG = Logger.getLogger(DefaultAlertNotificationComparator.class.getName());

    // old null means raised
    @Override
    public List<AlertNotificationType> diff(AlertNotification oldAlert, AlertNotification newAlert) {

        if (oldAlert == null) {
            // Wrapped in an ArrayList so callers receive a mutable list, as in the other branches.
            return new ArrayList<>(List.of(AlertNotificationType.RAISED));
        }

        List<AlertNotificationType> result = new ArrayList<>();

        // Non-null notifications must share an id, otherwise a RuntimeException is thrown; a null
        // newAlert here throws NullPointerException.
        if (oldAlert.getAlertId().equals(newAlert.getAlertId()) == false) {
            throw new RuntimeException("Can only diff alert notifications with the same id");
        }

        // Reason is compared with equals, so a null old reason throws; description uses
        // Objects.equals and accepts nulls.
        if (oldAlert.getSeverity() != newAlert.getSeverity()
                || oldAlert.getReason().equals(newAlert.getReason()) == false
                || oldAlert.getMaxSeverity() != newAlert.getMaxSeverity()
                || Objects.equals(oldAlert.getDescription(), newAlert.getDescription()) == false) {
            result.add(AlertNotificationType.UPDATED);
        }

        if (oldAlert.isAcknowledged() != newAlert.isAcknowledged()) {
            result.add(newAlert.isAcknowledged()
                    ? AlertNotificationType.ACKNOWLEDGED
                    : AlertNotificationType.UNACKNOWLEDGED);
        }

        if (oldAlert.isCleared() != newAlert.isCleared()) {
            // Going from cleared back to uncleared adds no type, so such a change alone reports
            // UNCHANGED.
            if (newAlert.isCleared() == false) {
                LOG.log(Level.WARNING, "Unexpected value for the incoming notification to have been uncleared!!!");
            } else {
                result.add(AlertNotificationType.CLEARED);
            }
        }

        if (result.isEmpty()) {
            result.add(AlertNotificationType.UNCHANGED);
        }

        return result;
    }
}
