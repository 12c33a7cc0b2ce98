package org.galvirio.ccs.subsystem.alertdispatcher;

/**
 * Receives dispatched notifications. oldNotif is null when the alert id has no active
 * notification.
 */
public interface AlertHandler {

    void handleAlert(AlertNotification oldNotif, AlertNotification newNotif, DispatchContext ctx);

    // Name is required and must be unique!!!
    String getName();

    // Let the AlertDispatchSubsystem know if it should even use us
    boolean isEnabled();

}
