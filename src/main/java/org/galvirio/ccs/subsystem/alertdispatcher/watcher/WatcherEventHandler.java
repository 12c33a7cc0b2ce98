/*
 * Listens to watcher SAL events, turning alarms whose name starts with the bridge's prefix into
 * AlertNotifications that are passed to WatcherBridge, and tracks whether the watcher is alive
 * from its heartbeats. eventFired records each heartbeat time and flips connected from false to
 * true, calling onBackOnline; a scheduled check runs each second and, after more than three
 * seconds with no heartbeat, flips it back and calls onWentOffline. compareAndSet makes each
 * transition notify the bridge once. eventFired runs on a SAL receiving thread while
 * checkHeartbeat runs on the scheduler thread, so the state they share is held in atomics.
 */
package org.galvirio.ccs.subsystem.alertdispatcher.watcher;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.galvirio.ccs.commons.annotations.LookupField;
import org.galvirio.ccs.framework.HasLifecycle;
import org.galvirio.ccs.subsystem.alertdispatcher.AlertNotification;
import org.galvirio.ccs.subsystem.alertdispatcher.GenericAlertSeverity;
import org.galvirio.ccs.subsystem.ocsbridge.events.EventListener;
import org.galvirio.sal.SALEvent;
import org.galvirio.sal.watcher.event.AlarmEvent;
import org.galvirio.sal.watcher.event.HeartbeatEvent;
import org.galvirio.sal.watcher.states.SummaryStateEvent;

/**
 * Watches for Alarms and States sent by watcher.
 */
public class WatcherEventHandler implements EventListener<SALEvent>, HasLifecycle {

    /**
     * With the check running once a second, going offline is reported between three and four
     * seconds after the last heartbeat.
     */
    private static final long HEARTBEAT_TIMEOUT_MS = 3000;
    private static final Logger LOG = Logger.getLogger(WatcherEventHandler.class.getName());
    private final AtomicBoolean connected = new AtomicBoolean(false);
    /**
     * Starts at construction time, but nothing is reported before the first heartbeat because
     * connected starts false.
     */
    private final AtomicLong lastHeartbeatTime = new AtomicLong(System.currentTimeMillis());
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    @LookupField(strategy = LookupField.Strategy.TREE)
    private WatcherBridge watcherBridge;

    @Override
    public void init() {
        // The first check runs after one second, and then one runs every second.
        scheduler.scheduleAtFixedRate(this::checkHeartbeat, 1, 1, TimeUnit.SECONDS);
    }

    @Override
    public void shutdown() {
        // Stops future checks without waiting for a running one to finish.
        scheduler.shutdown();
    }

    @Override
    public void eventFired(SALEvent event) {
        String alertPrefix = watcherBridge.getWatcherAlertPrefix();
        // Respond to alert events from watcher
        if (event instanceof AlarmEvent) {
            AlarmEvent alarmEvent = (AlarmEvent) event;
            // Alarms without the prefix are ignored and not passed on.
            if (alarmEvent.getName().startsWith(alertPrefix)) {
                LOG.log(Level.INFO, "**** Watcher service alarm event {0}", alarmEvent);
                AlertNotification alert = convertAlarmEventToAlertNotification(alarmEvent, alertPrefix);
                watcherBridge.updateAlertNotification(alert);
            }
        } else if (event instanceof SummaryStateEvent) {
            SummaryStateEvent sse = (SummaryStateEvent) event;
            LOG.log(Level.INFO, "**** Watcher service state changed {0}", sse);
        } else if (event instanceof HeartbeatEvent) {
            HeartbeatEvent heartbeat = (HeartbeatEvent) event;
            // The time is set before connected is switched, so a concurrent check does not see the
            // new state with a stale time.
            lastHeartbeatTime.set(System.currentTimeMillis());
            LOG.log(Level.FINE, "**** Watcher heartbeat {0}", heartbeat);
            if (connected.compareAndSet(false, true)) {
                watcherBridge.onBackOnline();
            }
        } else {
            LOG.log(Level.INFO, "**** GOT EVENT: {0}", event);
        }
    }

    public boolean isConnected() {
        return connected.get();
    }

    private void checkHeartbeat() {
        long elapsed = System.currentTimeMillis() - lastHeartbeatTime.get();
        // The compareAndSet is only tried once the timeout has passed; for example, a heartbeat at
        // 0 ms and a check at 3500 ms give 3500 > 3000, so the bridge is told once.
        if (elapsed > HEARTBEAT_TIMEOUT_MS && connected.compareAndSet(true, false)) {
            watcherBridge.onWentOffline();
        }
    }

    private static AlertNotification convertAlarmEventToAlertNotification(AlarmEvent alarmEvent, String prefix) {
        AlertNotification notif = new AlertNotification();
        // Only the leading prefix is removed, later occurrences are kept. For example,
        // prefix "Cam." and name "Cam.temp" give "temp".
        notif.setAlertId(alarmEvent.getName().substring(prefix.length()));
        notif.setAcknowledged(alarmEvent.isAcknowledged());
        notif.setAcknowledgedBy(alarmEvent.getAcknowledgedBy());
        // Convert watcher severity ids to alert severities
        notif.setMaxSeverity(GenericAlertSeverity.getSeverityForWatcherId(alarmEvent.getMaxSeverity()));
        notif.setSeverity(GenericAlertSeverity.getSeverityForWatcherId(alarmEvent.getSeverity()));

        String eventReason = alarmEvent.getReason();
        Map<String, String> reasonDetails = extractDetails(eventReason);
        notif.setDescription(reasonDetails.get("description"));
        // Keys are matched exactly as they appear in the reason text, so only a lowercase
        // "iscleared" is found.
        String isCleared = reasonDetails.get("iscleared");
        // A missing key leaves cleared at its default, while any value other than "true" in any
        // letter case sets it to false.
        if (isCleared != null) {
            notif.setCleared(isCleared.toLowerCase().equals("true"));
        }
        notif.setReason(reasonDetails.get("cause"));

        return notif;
    }

    /**
     * Each match takes a word key, "=", and the shortest comma-free value that is followed by ",
     * key=" or the end of the input; for example, "description=High temp, cause=fan stopped,
     * iscleared=false" gives "High temp", "fan stopped" and "false".
     */
    private static final Pattern keyValuePattern = Pattern.compile("(\\w+)=([^,]+?)(?=\\s*,\\s*\\w+=|$)");

    /**
     * Returns an empty map when no pair matches, and a repeated key keeps its last value.
     */
    private static Map<String, String> extractDetails(String input) {
        Map<String, String> result = new HashMap<>();
        // Match key-value pairs
        Matcher matcher = keyValuePattern.matcher(input);
        while (matcher.find()) {
            // Trimming removes spaces at either end of the value, such as the space between "="
            // and the text.
            result.put(matcher.group(1), matcher.group(2).trim());
        }
        return result;
    }

}
