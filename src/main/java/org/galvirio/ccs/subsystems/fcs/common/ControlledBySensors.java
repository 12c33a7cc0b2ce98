package org.galvirio.ccs.subsystems.fcs.common;

import org.galvirio.ccs.bus.states.AlertState;
import org.galvirio.ccs.subsystems.fcs.FcsAlerts;
import org.galvirio.ccs.subsystems.fcs.FcsEnumerations.FcsAlert;
import org.galvirio.ccs.subsystems.fcs.errors.FcsHardwareException;

/**
 * A part whose state is read from its sensors: an action is refused while they are in error.
 */
public interface ControlledBySensors extends AlertRaiser {

    /** Whether the sensors are in error, as last read. */
    boolean isInError();

    /** Raises the alarm and refuses the action when the sensors are in error. */
    default void checkSensors(FcsAlerts alert, String name) {
        if (isInError()) {
            raiseAlarm(alert, name + ": sensors in error", name);
            throw new FcsHardwareException(name + ": sensors in error.");
        }
    }

    /** Raises the alarm and refuses the action when the sensors are in error. */
    default void checkSensors(FcsAlert alert, String name) {
        if (isInError()) {
            getAlertService().raiseAlert(alert.getAlert(name), AlertState.ALARM, name + ": sensors in error");
            throw new FcsHardwareException(name + ": sensors in error.");
        }
    }

    default void checkSensors(FcsAlert alert) {
        checkSensors(alert, getSubsystem().getName());
    }
}
