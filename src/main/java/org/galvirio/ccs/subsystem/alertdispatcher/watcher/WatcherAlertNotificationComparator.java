/*
 * Compares an old and a new version of an alert and returns its changes as notification types,
 * checking only the acknowledged flag.
 */
package org.galvirio.ccs.subsystem.alertdispatcher.watcher;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.galvirio.ccs.subsystem.alertdispatcher.AlertNotification;
import org.galvirio.ccs.subsystem.alertdispatcher.AlertNotificationComparator;

public class WatcherAlertNotificationComparator implements AlertNotificationComparator{
    private final static Logger LOG = Logger.getLogger(WatcherAlertNotificationComparator.class.getName());

    @Override
    public List<AlertNotificationType> diff(AlertNotification oldAlert, AlertNotification newAlert) {
        List<AlertNotificationType> result = new ArrayList<>();
        // Both alerts must be non-null, since each is dereferenced here; the new flag picks the
        // type, so false to true gives ACKNOWLEDGED.
        if (oldAlert.isAcknowledged() != newAlert.isAcknowledged()) {
            result.add(newAlert.isAcknowledged() ? AlertNotificationType.ACKNOWLEDGED : AlertNotificationType.UNACKNOWLEDGED);
        }
        // The returned list is never empty: with no change it holds just UNCHANGED.
        if (result.isEmpty()) {
            result.add(AlertNotificationType.UNCHANGED);
        }
        return result;
    }
    
}
