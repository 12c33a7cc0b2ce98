package org.galvirio.ccs.services.alert;

/** Told of alerts raised or cleared, by its own agent or, once listening, by others. */
@FunctionalInterface
public interface AlertListener {

    void onAlert(AlertEvent event);
}
