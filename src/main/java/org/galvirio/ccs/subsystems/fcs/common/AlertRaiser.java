package org.galvirio.ccs.subsystems.fcs.common;

import java.time.Instant;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import org.galvirio.ccs.Subsystem;
import org.galvirio.ccs.bus.data.Alert;
import org.galvirio.ccs.bus.data.RaisedAlertHistory;
import org.galvirio.ccs.bus.states.AlertState;
import org.galvirio.ccs.services.alert.AlertService;
import org.galvirio.ccs.subsystems.fcs.FcsAlerts;

/**
 * Interface for raising alerts
 *
 */
public interface AlertRaiser {

    /**
     * Every field here is static, so all implementers share one logger and one rate map.
     */
    static final Logger FCSLOG = Logger.getLogger(AlertRaiser.class.getName());

    /**
     * Track timestamps of recent raiseAlertIfRateExceeds calls per alert ID. Used
     * to implement rate-based alerting with a sliding time window.
     */
    static final ConcurrentHashMap<String, Deque<Instant>> ALERT_RATE_TIMESTAMPS = new ConcurrentHashMap<>();

    /**
     * Default separator returned by getAlertSeparator unless an implementer overrides it.
     */
    static final char alertSeparator = '/';

    Subsystem getSubsystem();

    /**
     * the method getAlertService enables the interface to directly raise an Alert
     *
     * @return a proper AlertService to be used
     */
    AlertService getAlertService();

    default char getAlertSeparator() {
        return alertSeparator;
    }

    /**
     * This method raises an nominal alert and set an event log with the given
     * cause.
     *
     * @param fcsAlert the alert type raised
     * @param cause    Message describing why the alert was raised
     */
    default void raiseNominal(FcsAlerts fcsAlert, String cause) {
        getAlertService().raiseAlert(fcsAlert.getAlert(), AlertState.NOMINAL, cause);
    }

    /**
     * Logs the exception at INFO, then appends its toString to the cause, e.g. "timeout due to
     * java.io.IOException: ...".
     */
    default void raiseNominal(FcsAlerts fcsAlert, String cause, Exception ex) {
        FCSLOG.info(ex.toString());
        raiseNominal(fcsAlert, cause + " due to " + ex);
    }

    /**
     *
     * @param fcsAlert   the alert type raised
     * @param cause      Message describing why the alert was raised
     * @param deviceName detailed identifier of the part of the device concerned
     */
    default void raiseNominal(FcsAlerts fcsAlert, String cause, String deviceName) {
        getAlertService().raiseAlert(fcsAlert.getAlert(deviceName), AlertState.NOMINAL, cause);
    }

    /**
     * Unlike the overload without deviceName, this one does not log the exception; only the cause
     * text carries it.
     */
    default void raiseNominal(FcsAlerts fcsAlert, String cause, String deviceName, Exception ex) {
        raiseNominal(fcsAlert, cause + " due to " + ex, deviceName);
    }

    default void raiseAlarm(FcsAlerts fcsAlert, String cause) {
        getAlertService().raiseAlert(fcsAlert.getAlert(), AlertState.ALARM, cause);
    }

    default void raiseAlarm(FcsAlerts fcsAlert, String cause, Exception ex) {
        FCSLOG.severe(ex.toString());
        raiseAlarm(fcsAlert, cause + " due to " + ex);
    }

    default void raiseAlarm(FcsAlerts fcsAlert, String cause, String deviceName) {
        getAlertService().raiseAlert(fcsAlert.getAlert(deviceName), AlertState.ALARM, cause);
    }

    /**
     * This one does not log the exception either; only the cause text carries it.
     */
    default void raiseAlarm(FcsAlerts fcsAlert, String cause, String deviceName, Exception ex) {
        raiseAlarm(fcsAlert, cause + " due to " + ex, deviceName);
    }

    default void clearAlarm(FcsAlerts fcsAlert, String deviceName) {
        // The alert ID includes deviceName, so only that device's alert is cleared.
        getAlertService().clearAlerts(new String[]{fcsAlert.getAlert(deviceName).getAlertId()});
    }

    default void raiseWarning(FcsAlerts fcsAlert, String cause) {
        getAlertService().raiseAlert(fcsAlert.getAlert(), AlertState.WARNING, cause);
    }

    default void raiseWarning(FcsAlerts fcsAlert, String cause, Exception ex) {
        FCSLOG.warning(ex.toString());
        raiseWarning(fcsAlert, cause + " due to " + ex);
    }

    default void raiseWarning(FcsAlerts fcsAlert, String cause, String deviceName) {
        getAlertService().raiseAlert(fcsAlert.getAlert(deviceName), AlertState.WARNING, cause);
    }

    default void raiseWarning(FcsAlerts fcsAlert, String cause, String deviceName, Exception ex) {
        FCSLOG.warning(ex.toString());
        raiseWarning(fcsAlert, cause + " due to " + ex, deviceName);
    }

    /**
     * raiseAlertOnlyIfNew: do not allow the alert to be raised if the last one has
     * the same severity level
     *
     * @param fcsAlert   the alert type raised
     * @param cause      Message describing why the alert was raised
     * @param deviceName detailed identifier of the part of the device concerned
     */
    default void raiseAlertOnlyIfNew(FcsAlerts fcsAlert, String cause, String deviceName, AlertState state) {
        org.galvirio.ccs.bus.data.Alert alert = fcsAlert.getAlert(deviceName);
        // With ON_SEVERITY_CHANGE, a raise in the same state as the last one for this ID is
        // dropped.
        getAlertService().raiseAlert(alert, state, cause, AlertService.RaiseAlertStrategy.ON_SEVERITY_CHANGE);
    }

    /**
     * raises a warning only if not raised the last ten minutes
     *
     * @param fcsAlert
     * @param cause
     * @param deviceName
     * @param state
     */
    public default void raiseAlertOnlyEveryTenMinutes(FcsAlerts fcsAlert, String cause, String deviceName,
            AlertState state) {
        Alert alert = fcsAlert.getAlert(deviceName);
        String alertId = alert.getAlertId();
        boolean alertToBeRaised = true;

        // A null history means this ID was never raised, so the alert goes out. A different state
        // also goes out at once; only a repeat of the same state is throttled.
        RaisedAlertHistory history = getAlertService().getRaisedAlertSummary().getRaisedAlert(alertId);
        if (history != null && history.getLatestAlertState() == state) {
            Instant lastAlertInstant = history.getLatestAlertCCSTimeStamp().getUTCInstant();
            // 600000 ms is ten minutes. A repeat exactly ten minutes later is not "after", so it
            // is still suppressed.
            alertToBeRaised = Instant.now().minusMillis(600000).isAfter(lastAlertInstant);
        }
        if (alertToBeRaised) {
            getAlertService().raiseAlert(alert, state, cause);
        }
    }

    /**
     * Convenience method, without the result test, raises an alert only if new.
     *
     * @param fcsAlert
     * @param cause
     * @param deviceName
     */
    default void raiseAlarmOnlyIfNew(FcsAlerts fcsAlert, String cause, String deviceName) {
        raiseAlertOnlyIfNew(fcsAlert, cause, deviceName, AlertState.ALARM);
        // The log line is written even when the raise was dropped, so the log records every call.
        FCSLOG.severe(() -> deviceName + ": " + cause);
    }

    /**
     * Convenience method, without the result test, raises an alert only if new.
     *
     * @param fcsAlert
     * @param cause
     * @param deviceName
     */
    default void raiseWarningOnlyIfNew(FcsAlerts fcsAlert, String cause, String deviceName) {
        raiseAlertOnlyIfNew(fcsAlert, cause, deviceName, AlertState.WARNING);
        FCSLOG.warning(() -> deviceName + ": " + fcsAlert + ": " + cause);
    }

    /**
     * raises a warning only if not raised the last ten minutes
     *
     * @param fcsAlert
     * @param cause
     * @param deviceName
     */
    default void raiseWarningOnlyEveryTenMinutes(FcsAlerts fcsAlert, String cause, String deviceName) {
        // As above, this logs on every call, whether or not the warning was actually raised.
        raiseAlertOnlyEveryTenMinutes(fcsAlert, cause, deviceName, AlertState.WARNING);
        FCSLOG.warning(() -> deviceName + ": " + fcsAlert + ": " + cause);
    }

    /**
     * raises a warning only if not raised the last ten minutes
     *
     * @param fcsAlert
     * @param cause
     * @param deviceName
     * @param ex
     */
    default void raiseAlertOnlyEveryTenMinutes(FcsAlerts fcsAlert, String cause, String deviceName, Exception ex) {
        // Always raises as WARNING, whatever the method name suggests, and the exception is not
        // logged.
        raiseAlertOnlyEveryTenMinutes(fcsAlert, cause + " due to " + ex, deviceName, AlertState.WARNING);
    }

    /**
     * Raises the specified alert if it has been triggered more than {@code maxCount}
     * times within the last {@code windowMillis} milliseconds.
     *
     * @param fcsAlert     the alert type raised
     * @param cause        description of why the alert was raised
     * @param deviceName   detailed identifier of the part of the device concerned
     * @param state        the alert state to use when raising
     * @param maxCount     maximum number of occurrences allowed within the window
     * @param windowMillis the sliding time window in milliseconds
     * @return {@code true} if the alert was raised
     */
    default boolean raiseAlertIfRateExceeds(FcsAlerts fcsAlert, String cause, String deviceName,
            AlertState state, int maxCount, long windowMillis) {
        org.galvirio.ccs.bus.data.Alert alert = fcsAlert.getAlert(deviceName);
        String alertId = alert.getAlertId();
        Instant now = Instant.now();
        Instant windowStart = now.minusMillis(windowMillis);

        // Holds one deque per alert ID. Entries are never removed except by
        // clearRateTimestampsForTesting, so each ID stays in the map.
        Deque<Instant> timestamps = ALERT_RATE_TIMESTAMPS.computeIfAbsent(alertId,
                k -> new ArrayDeque<>());
        // Locking the per-ID deque makes eviction, append and count atomic for one ID; other IDs
        // do not contend.
        synchronized (timestamps) {
            // Evict timestamps that are outside the sliding window
            while (!timestamps.isEmpty() && timestamps.peekFirst().isBefore(windowStart)) {
                timestamps.pollFirst();
            }
            // The current call is counted before the test. With maxCount 10, the 11th call inside
            // the window raises, and each further call raises again while the count stays above
            // 10.
            timestamps.addLast(now);
            // A maxCount of 0 or less makes every call raise.
            if (timestamps.size() > maxCount) {
                getAlertService().raiseAlert(alert, state, cause);
                return true;
            }
            return false;
        }
    }

    /**
     * Raises a warning if the alert has been triggered more than {@code maxCount}
     * times within the last {@code windowMillis} milliseconds.
     *
     * @param fcsAlert     the alert type raised
     * @param cause        description of why the alert was raised
     * @param deviceName   detailed identifier of the part of the device concerned
     * @param maxCount     maximum number of occurrences allowed within the window
     * @param windowMillis the sliding time window in milliseconds
     */
    default void raiseWarningIfRateExceeds(FcsAlerts fcsAlert, String cause, String deviceName,
            int maxCount, long windowMillis) {
        // Logs only when the alert was actually raised, unlike the OnlyIfNew variants.
        if (raiseAlertIfRateExceeds(fcsAlert, cause, deviceName, AlertState.WARNING, maxCount, windowMillis)) {
            FCSLOG.warning(() -> deviceName + ": " + fcsAlert + ": " + cause);
        }
    }

    /**
     * Raises a warning if the alert has been triggered more than 10 times in the
     * last minute. Convenience method combining the rate constraint (10/min) with
     * standard warning logging.
     *
     * @param fcsAlert   the alert type raised
     * @param cause      description of why the alert was raised
     * @param deviceName detailed identifier of the part of the device concerned
     */
    default void raiseWarningIfRateExceedsTenPerMinute(FcsAlerts fcsAlert, String cause, String deviceName) {
        // 60_000 ms is one minute; the warning starts on the 11th call within that minute.
        raiseWarningIfRateExceeds(fcsAlert, cause, deviceName, 10, 60_000L);
    }

    /**
     * Raises an alarm if the alert has been triggered more than {@code maxCount}
     * times within the last {@code windowMillis} milliseconds.
     *
     * @param fcsAlert     the alert type raised
     * @param cause        description of why the alert was raised
     * @param deviceName   detailed identifier of the part of the device concerned
     * @param maxCount     maximum number of occurrences allowed within the window
     * @param windowMillis the sliding time window in milliseconds
     */
    default void raiseAlarmIfRateExceeds(FcsAlerts fcsAlert, String cause, String deviceName,
            int maxCount, long windowMillis) {
        if (raiseAlertIfRateExceeds(fcsAlert, cause, deviceName, AlertState.ALARM, maxCount, windowMillis)) {
            FCSLOG.severe(() -> deviceName + ": " + fcsAlert + ": " + cause);
        }
    }

    /**
     * Raises an alarm if the alert has been triggered more than 10 times in the
     * last minute. Convenience method combining the rate constraint (10/min) with
     * standard alarm logging.
     *
     * @param fcsAlert   the alert type raised
     * @param cause      description of why the alert was raised
     * @param deviceName detailed identifier of the part of the device concerned
     */
    default void raiseAlarmIfRateExceedsTenPerMinute(FcsAlerts fcsAlert, String cause, String deviceName) {
        raiseAlarmIfRateExceeds(fcsAlert, cause, deviceName, 10, 60_000L);
    }

    /**
     * Clears all accumulated alert rate timestamps. Useful for testing or during
     * state resets.
     */
    static void clearRateTimestampsForTesting() {
        // Clears the counts of every alert ID for all implementers at once.
        ALERT_RATE_TIMESTAMPS.clear();
    }
}
