/*
 * Handles monitor alarm events for REB temperature channels by logging them and, for the two
 * high-temperature cases, raising the matching alert through the alert service. processAlarm
 * identifies the channel by comparing the alarm parameter with RaftAlert ordinals and maps each
 * event kind to a log level and an AlertState. canClearAlert goes the other way, from an alert id
 * back to a RaftAlert, and clears the monitor alarm at that ordinal. The alertService field is
 * used only by processAlarm.
 */
package org.galvirio.ccs.subsystem.focalplane;

import java.util.logging.Logger;

import org.galvirio.ccs.bus.data.Alert;
import org.galvirio.ccs.bus.states.AlertState;
import org.galvirio.ccs.commons.annotations.LookupField;
import org.galvirio.ccs.framework.ClearAlertHandler;
import org.galvirio.ccs.monitor.Monitor;
import org.galvirio.ccs.services.alert.AlertService;
import org.galvirio.ccs.subsystem.rafts.alerts.RaftAlert;

public class FocalPlaneAlertHandler implements Monitor.AlarmHandler {

    private static final Logger LOG = Logger.getLogger(FocalPlaneAlertHandler.class.getName());

    /**
     * No assignment appears in this class, so the value must arrive through the tree lookup before
     * any high-temperature event is processed, or raiseAlert dereferences null.
     */
    @LookupField(strategy = LookupField.Strategy.TREE)
    private AlertService alertService;

    /**
     * A true result means the event was fully handled here; false lets the caller print its own
     * message, as the inline comments say.
     */
    @Override
    public boolean processAlarm(int event, int parm, String cause, String alarmName) {
        AlertState as;
        // parm is matched against enum ordinals, so the caller's numbering must follow RaftAlert's
        // declaration order; reordering the constants would route events to the wrong branch.
        if (parm == RaftAlert.ASPICS_TEMPERATURE_TOO_LOW.ordinal()) {
            switch (event) {
                case Monitor.Alarm.EVENT_TRIP:
                    LOG.severe("The REB Aspec temperature is below the low alarm limit");
                    break;
                case Monitor.Alarm.EVENT_ALARM_TO_WARNING:
                    LOG.warning("The REB Aspec temperature was raised above the low warning limit");
                    break;
                case Monitor.Alarm.EVENT_WARNING:
                    LOG.warning("The REB Aspec temperature has gone below the low warning limit");
                    break;
                case Monitor.Alarm.EVENT_RESET:
                    LOG.info("The REB Aspec temperature is back above the low warning limit");
                    break;
                default:
                    // In all other cases, simply let the caller print the message.
                    return false;
            }
            // Each recognised low-temperature event logs and still returns false, so these events
            // never reach the alert service and the caller also reports them.
            return false;
        } else if (parm == RaftAlert.ASPICS_TEMPERATURE_TOO_HIGH.ordinal()) {
            as = AlertState.NOMINAL;
            // as starts at NOMINAL, so an event not listed here falls through default and raises
            // the alert as NOMINAL.
            switch (event) {
                case Monitor.Alarm.EVENT_TRIP:
                    LOG.severe("The REB Aspec temperature is above the high alarm limit");
                    as = AlertState.ALARM;
                    break;
                case Monitor.Alarm.EVENT_ALARM_TO_WARNING:
                    LOG.warning("The REB Aspec temperature has gone below the high warning limit");
                    as = AlertState.WARNING;
                    break;
                case Monitor.Alarm.EVENT_WARNING:
                    LOG.warning("The REB Aspec temperature has gone above the high warning limit");
                    as = AlertState.WARNING;
                    break;
                case Monitor.Alarm.EVENT_RESET:
                    LOG.info("The REB Aspec temperature is back below the high warning limit");
                    as = AlertState.NOMINAL;
                    break;
                default:
                    break;
            }
            // Example: an EVENT_TRIP with cause "x" on alarm "A" raises the high-temperature alert
            // at ALARM with text "A: x", and the method then returns true.
            alertService.raiseAlert(RaftAlert.ASPICS_TEMPERATURE_TOO_HIGH.getAlert(), as,
                    alarmName + ": " + cause);
        } else if (parm == RaftAlert.REB_BOARD_TEMPERATURE_TOO_LOW.ordinal()) {
            switch (event) {
                case Monitor.Alarm.EVENT_TRIP:
                    LOG.severe("The REB Board temperature is below the low alarm limit");
                    break;
                case Monitor.Alarm.EVENT_ALARM_TO_WARNING:
                    LOG.warning("The REB Board temperature was raised above the low warning limit");
                    break;
                case Monitor.Alarm.EVENT_WARNING:
                    LOG.warning("The REB Board temperature has gone below the low warning limit");
                    break;
                case Monitor.Alarm.EVENT_RESET:
                    LOG.info("The REB Board temperature is back above the low warning limit");
                    break;
                default:
                    // In all other cases, simply let the caller print the message.
                    return false;
            }
            // As with the Aspec low branch, logging alone is done and the caller still prints.
            return false;
        } else if (parm == RaftAlert.REB_BOARD_TEMPERATURE_TOO_HIGH.ordinal()) {
            as = AlertState.NOMINAL;
            // Same event-to-state mapping as the Aspec high branch, including NOMINAL for unlisted
            // events.
            switch (event) {
                case Monitor.Alarm.EVENT_TRIP:
                    LOG.severe("The REB Board temperature is above the high alarm limit");
                    as = AlertState.ALARM;
                    break;
                case Monitor.Alarm.EVENT_ALARM_TO_WARNING:
                    LOG.warning("The REB Board temperature has gone below the high warning limit");
                    as = AlertState.WARNING;
                    break;
                case Monitor.Alarm.EVENT_WARNING:
                    LOG.warning("The REB Board temperature has gone above the high warning limit");
                    as = AlertState.WARNING;
                    break;
                case Monitor.Alarm.EVENT_RESET:
                    LOG.info("The REB Board temperature is back below the high warning limit");
                    as = AlertState.NOMINAL;
                    break;
                default:
                    break;
            }
            // The board and Aspec cases each raise their own RaftAlert, so their states are
            // tracked independently.
            alertService.raiseAlert(RaftAlert.REB_BOARD_TEMPERATURE_TOO_HIGH.getAlert(), as,
                    alarmName + ": " + cause);
        } else {
            // Parameters outside the four temperature checks are left entirely to the caller.
            return false;
        }
        return true;
    }

    @Override
    public ClearAlertHandler.ClearAlertCode canClearAlert(Alert alert, AlertState alertState) {
        // Linear scan over every RaftAlert; the first constant whose id equals the alert's id
        // wins.
        for (RaftAlert ra : RaftAlert.values()) {
            if (ra.getAlertId().equals(alert.getAlertId())) {
                // The ordinal is passed as the alarm id, relying on the same numbering used for
                // parm in processAlarm.
                getAlarmById(ra.ordinal()).clearState();
                return ClearAlertHandler.ClearAlertCode.CLEAR_ALERT;
            }
        }
        // Alerts that match no RaftAlert are reported unknown and no alarm state is touched.
        return ClearAlertHandler.ClearAlertCode.UNKNOWN_ALERT;
    }

}
