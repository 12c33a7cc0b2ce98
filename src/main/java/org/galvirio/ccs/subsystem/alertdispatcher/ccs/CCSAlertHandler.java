/*
 * Groups subsystem alerts from the alert service into group alerts and hands each group's state to
 * the dispatcher as a notification. Each alert gets a full id "source/alertId"; if the camera's
 * alert map matches it, the match's pattern name becomes the group id, otherwise the full id is
 * its own group. onAlert and the acknowledgement callbacks update group state under groupLock and
 * submit notifications only after releasing it, while handleAlert sends acknowledgement commands
 * back to subsystems when a dispatched notification's acknowledged flag flips. Groups with a
 * configured delay are held and emitted later by a single-thread scheduler. init must run before
 * start, because the callbacks use the mapping, messaging helper and scheduler it creates.
 */
package org.galvirio.ccs.subsystem.alertdispatcher.ccs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.galvirio.ccs.bus.data.Alert;
import org.galvirio.ccs.bus.data.RaisedAlertHistory;
import org.galvirio.ccs.bus.data.RaisedAlertSummary;
import org.galvirio.ccs.bus.messages.CommandRequest;
import org.galvirio.ccs.bus.states.AlertState;
import org.galvirio.ccs.camera.sal.xml.Mapping;
import org.galvirio.ccs.commons.annotations.ConfigurationParameter;
import org.galvirio.ccs.commons.annotations.LookupField;
import org.galvirio.ccs.framework.HasLifecycle;
import org.galvirio.ccs.messaging.ConcurrentMessagingUtils;
import org.galvirio.ccs.services.alert.AlertAcknowledgmentListener;
import org.galvirio.ccs.services.alert.AlertEvent;
import org.galvirio.ccs.services.alert.AlertListener;
import org.galvirio.ccs.services.alert.AlertService;
import org.galvirio.ccs.subsystem.alertdispatcher.AlertDispatcherSubsystem;
import org.galvirio.ccs.subsystem.alertdispatcher.AlertHandler;
import org.galvirio.ccs.subsystem.alertdispatcher.AlertNotification;
import org.galvirio.ccs.subsystem.alertdispatcher.DispatchContext;

/**
 * Implementation for handling CCS alerts.
 */
public class CCSAlertHandler implements AlertHandler, AlertListener, AlertAcknowledgmentListener, HasLifecycle {

    private static final Logger LOG = Logger.getLogger(CCSAlertHandler.class.getName());

    /**
     * Tag name whose non-blank value is appended to the pattern name in composeGroupId, so one
     * pattern can split into several groups.
     */
    static final String ADDITIONAL_GROUP_KEY_TAG = "AdditionalGroupKey";

    /**
     * Loaded in init; until then it is null and any group creation would fail.
     */
    private Mapping mapping = null;

    @LookupField(strategy = LookupField.Strategy.TREE)
    private AlertService alertService;

    @LookupField(strategy = LookupField.Strategy.TOP)
    private AlertDispatcherSubsystem alertDispatcher;

    /**
     * Handed to every new GroupAlert when the group is created.
     */
    @LookupField(strategy = LookupField.Strategy.TREE)
    private AlertSeverityMapper severityMapper;

    @LookupField(strategy = LookupField.Strategy.TREE)
    private AlertDelayMapper delayMapper;

    @ConfigurationParameter
    private volatile boolean enabled = true;

    /**
     * Created in init from the dispatcher's messaging access; handleAlert uses it to send commands
     * to subsystems.
     */
    private ConcurrentMessagingUtils cmu;

    private ScheduledExecutorService flushScheduler;

    /**
     * Maps group id to its scheduled flush; a key present means the group is inside its delay
     * window. This is a plain HashMap, so every read and write in this class happens under
     * groupLock.
     */
    private final Map<String, ScheduledFuture<?>> pendingFlushes = new HashMap<>();

    @Override
    public String getName() {
        return "ccs";
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void init() {
        alertService.startStatusAlertListening(agentInfo -> agentInfo.isAgentWorkerOrService());

        // A camera named "abc" gives "abc-alert.map"; a missing map aborts init with an exception.
        String mapName = alertDispatcher.getCamera().cameraName() + "-alert.map";
        this.mapping = Mapping.getMapping(mapName);
        if (mapping == null) {
            throw new IllegalStateException("No alert map " + mapName + " on the class path");
        }

        this.cmu = new ConcurrentMessagingUtils(alertDispatcher.getMessagingAccess());

        // Daemon thread, so pending flushes do not keep the JVM alive.
        this.flushScheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "ccs-alert-delayed-flush");
            t.setDaemon(true);
            return t;
        });
    }

    @Override
    public void start() {
        // Listeners are registered only here, after init has built the state their callbacks rely
        // on.
        alertService.addListener(this);
        alertService.addAcknowledgmentListener(this);
    }

    @Override
    public void shutdown() {
        alertService.removeListener(this);
        alertService.removeAcknowledgmentListener(this);
        // The null check covers init not having reached scheduler creation. shutdownNow drops
        // pending flushes, so those delayed groups are never emitted.
        if (flushScheduler != null) {
            flushScheduler.shutdownNow();
        }
    }

    /**
     * True only when a previous notification exists and the acknowledged flag differs; a first
     * notification (old is null) never counts.
     */
    static boolean isAcknowledgementChange(AlertNotification oldNotif, AlertNotification newNotif) {
        return (oldNotif != null) && (oldNotif.isAcknowledged() != newNotif.isAcknowledged());
    }

    @Override
    public void handleAlert(AlertNotification oldNotif, AlertNotification newNotif, DispatchContext ctx) {
        if (!isAcknowledgementChange(oldNotif, newNotif)) {
            return;
        }
        boolean acknowledged = newNotif.isAcknowledged();
        LOG.log(Level.INFO, "CCSAlertHandler processing acknowledgement change: acknowledged={0}", acknowledged);
        // Collects alert ids per subsystem so each subsystem receives one command carrying all of
        // its ids.
        Map<String, List<String>> subsystemAlertsToChange = new HashMap<>();

        // Try to find the corresponding set of alerts and send change msg to subsystems:
        synchronized (groupLock) {
            // The notification's alert id is the group's unique id, so it is looked up directly in
            // the group map.
            GroupAlert groupAlert = getGroupAlert(newNotif.getAlertId());

            if (groupAlert != null) {
                for (SubsystemAlert subsystemAlert : groupAlert.getSubsystemAlerts()) {
                    List<String> alertIds = subsystemAlertsToChange.computeIfAbsent(subsystemAlert.getSubsystemName(), n -> new ArrayList<>());
                    alertIds.add(subsystemAlert.getAlertId());
                    if (acknowledged) {
                        subsystemAlert.acknowledge(newNotif.getAcknowledgedBy(), "External acknowledgment.");
                    } else {
                        subsystemAlert.unacknowledge();
                    }
                }
            } else {
                LOG.log(Level.WARNING, "Ignoring acknowledgement change; CCS Alert Handler could not find "
                        + "corresponding set of alerts.");
            }
        }
        // Commands go out after groupLock is released and are asynchronous, so messaging never
        // blocks other alert handling.
        for (Map.Entry<String, List<String>> e : subsystemAlertsToChange.entrySet()) {
            if (acknowledged) {
                // Arguments are the acknowledging user, a fixed message, and the array of that
                // subsystem's alert ids.
                CommandRequest cmd = new CommandRequest(e.getKey(), "acknowledgeAlertsForUser", new Object[]{newNotif.getAcknowledgedBy(), "External acknowledgement", e.getValue().toArray(new String[0])});
                cmu.sendAsynchronousCommand(cmd);
            } else {
                CommandRequest cmd = new CommandRequest(e.getKey(), "unacknowledgeAlerts", new Object[]{e.getValue().toArray(new String[0])});
                cmu.sendAsynchronousCommand(cmd);
            }
        }
    }

    public void onAlert(AlertEvent event) {
        AlertEvent.AlertEventType type = event.getType();
        if (type == AlertEvent.AlertEventType.ALERT_RAISED) {
            Alert alert = event.getAlert();
            LOG.log(Level.INFO, () -> "CCS Raised Alert: " + alert.getAlertId() + " Subsystem: " + event.getSource() + " " + type);
            // The full id keys the id-to-group map; source "sub1" and alert "temp" give
            // "sub1/temp".
            String fullAlertId = event.getSource() + "/" + alert.getAlertId();
            AlertNotification notification = null;
            synchronized (groupLock) {
                GroupAlert groupAlert = getOrCreateGroupAlert(event.getSource(), alert);
                SubsystemAlert subsystemAlert = groupAlert.getSubsystemAlertForFullAlertId(fullAlertId);
                // Severity comes from the event level and the cause from the summary's record of
                // this raised alert.
                subsystemAlert.updateSeverity(event.getLevel(), event.getSummary().getRaisedAlert(alert.getAlertId()).getLatestAlertCause());
                // A positive delay defers the group: only the first raise schedules a flush, later
                // raises inside the window just update state, and the flush sends whatever the
                // group holds then. Zero or negative sends immediately.
                int delaySeconds = delayMapper.delaySeconds(groupAlert.getAlertId());
                if (delaySeconds > 0) {
                    scheduleFlushIfAbsent(groupAlert.getAlertId(), delaySeconds);
                } else {
                    notification = groupAlert.toAlertNotification();
                }
            }
            if (notification != null) {
                alertDispatcher.submitAlertNotification(notification, this);
            }
        } else if (type == AlertEvent.AlertEventType.ALERT_CLEARED) {
            String source = event.getSource();
            LOG.log(Level.INFO, () -> "CCS Cleared Alert ids: " + event.getClearedIds() + " Subsystem: " + event.getSource());
            clearListOfIdsForSource(source, event.getClearedIds());
        } else if (type == AlertEvent.AlertEventType.AGENT_DISCONNECTION) {
            // On disconnection every alert in the agent's summary is cleared, whatever its last
            // state.
            RaisedAlertSummary summary = event.getSummary();
            List<String> idsToClear = new ArrayList<>();
            for (RaisedAlertHistory history : summary.getAllRaisedAlertHistories()) {
                Alert a = history.getLatestAlert();
                idsToClear.add(a.getAlertId());
            }
            LOG.log(Level.INFO, () -> "DISCONNECTING Agent " + event.getSource() + " Ids to clear: " + idsToClear);
            clearListOfIdsForSource(event.getSource(), idsToClear);
        } else if ((type == AlertEvent.AlertEventType.AGENT_CONNECTION)
                || (type == AlertEvent.AlertEventType.ALERT_UPDATE)) {
            // Connection and update both resync severity and acknowledgement from the summary, but
            // only an update submits, and only for alerts whose acknowledgement changed; a
            // severity change alone submits nothing.
            LOG.log(Level.INFO, () -> type + " Agent " + event.getSource());
            RaisedAlertSummary summary = event.getSummary();
            List<AlertNotification> toSubmit = new ArrayList<>();
            for (RaisedAlertHistory history : summary.getAllRaisedAlertHistories()) {
                Alert alert = history.getLatestAlert();
                String fullAlertId = event.getSource() + "/" + alert.getAlertId();
                // The lock is taken per alert, so other handlers can interleave between alerts of
                // one summary.
                synchronized (groupLock) {
                    GroupAlert groupAlert = getOrCreateGroupAlert(event.getSource(), alert);
                    SubsystemAlert subsystemAlert = groupAlert.getSubsystemAlertForFullAlertId(fullAlertId);
                    subsystemAlert.updateSeverity(history.getLatestAlertState(), history.getLatestAlertCause());
                    boolean wasChanged = false;
                    if (history.isAcknowledged() && !subsystemAlert.isAcknowledged()) {
                        subsystemAlert.acknowledge(history.getAcknowledgement().user, history.getAcknowledgement().message);
                        wasChanged = true;
                    } else if (!history.isAcknowledged() && subsystemAlert.isAcknowledged()) {
                        subsystemAlert.unacknowledge();
                        wasChanged = true;
                    }
                    if ((type == AlertEvent.AlertEventType.ALERT_UPDATE) && wasChanged) {
                        toSubmit.add(groupAlert.toAlertNotification());
                    }
                }
            }
            for (AlertNotification notification : toSubmit) {
                alertDispatcher.submitAlertNotification(notification, this);
            }
        }
    }

    /**
     * Ids with no known group or subsystem alert are skipped. The set holds each group once, so
     * clearing three alerts in one group yields a single notification.
     */
    private void clearListOfIdsForSource(String source, List<String> idsToClear) {
        List<AlertNotification> toSubmit = new ArrayList<>();
        synchronized (groupLock) {
            Set<GroupAlert> updatedGroups = new HashSet<>();
            for (String id : idsToClear) {
                String fullAlertId = source + "/" + id;
                GroupAlert groupAlert = getGroupAlert(getUniqueIdForFullAlertId(fullAlertId));
                if (groupAlert != null) {
                    SubsystemAlert subsystemAlert = groupAlert.getSubsystemAlertForFullAlertId(fullAlertId);
                    if (subsystemAlert != null) {
                        subsystemAlert.setCleared();
                        updatedGroups.add(groupAlert);
                    }
                }
            }
            for (GroupAlert groupAlert : updatedGroups) {
                // Also used by the clear path; a pending group gets its notification from
                // flushDelayedGroup instead.
                if (pendingFlushes.containsKey(groupAlert.getAlertId())) {
                    // Group is in its delay window; the flush will emit the notification.
                    continue;
                }
                toSubmit.add(groupAlert.toAlertNotification());
            }
        }
        for (AlertNotification notification : toSubmit) {
            alertDispatcher.submitAlertNotification(notification, this);
        }
    }

    private final Map<String, String> subsystemAlertIdToUniqueIdMap = new ConcurrentHashMap<>();
    private final Map<String, GroupAlert> groupAlertsByUniqueIdMap = new ConcurrentHashMap<>();
    private final Object groupLock = new Object();

    private String getUniqueIdForFullAlertId(String fullAlertId) {
        return subsystemAlertIdToUniqueIdMap.get(fullAlertId);
    }

    /**
     * Accepts a null id so callers can chain it after getUniqueIdForFullAlertId without a check.
     */
    private GroupAlert getGroupAlert(String uniqueId) {
        return uniqueId == null ? null : groupAlertsByUniqueIdMap.get(uniqueId);
    }

    private GroupAlert getOrCreateGroupAlert(String source, Alert alert) {
        // Callers already hold groupLock; Java monitors are reentrant, so this nested lock does
        // not deadlock.
        synchronized (groupLock) {
            String fullAlertId = source + "/" + alert.getAlertId();
            String uniqueAlertId = subsystemAlertIdToUniqueIdMap.get(fullAlertId);
            GroupAlert groupAlert = null;
            LOG.log(Level.FINE, "Getting or creating group for {0} {1} {2}", new Object[]{source, fullAlertId, uniqueAlertId});
            if (uniqueAlertId == null) {
                // Without a map match the group id is the full id, giving a group of one alert.
                uniqueAlertId = fullAlertId; // by default create group with only this alert.

                SubsystemAlert subsystemAlert = new SubsystemAlert(source, alert.getAlertId(), alert.getDescription());
                // Each tag of the match is copied onto the subsystem alert.
                Mapping.Match m = mapping.match(fullAlertId);
                if (m != null) {
                    uniqueAlertId = composeGroupId(m);
                    LOG.log(Level.FINE, "Found match. Creating unique Id : {0}", uniqueAlertId);
                    for (String tag : m.getTagNames()) {
                        subsystemAlert.addTagValue(tag, m.getTagValue(tag));
                    }
                }
                // computeIfAbsent lets several alerts matching one pattern share a group; the
                // description comes from whichever alert created it.
                groupAlert = groupAlertsByUniqueIdMap.computeIfAbsent(uniqueAlertId, k -> new GroupAlert(k, alert.getDescription(), severityMapper));
                groupAlert.addSubsystemAlert(subsystemAlert);
                // Recording the full id means later events for this alert skip matching and go
                // straight to the stored group.
                subsystemAlertIdToUniqueIdMap.put(fullAlertId, uniqueAlertId);
            } else {
                groupAlert = groupAlertsByUniqueIdMap.get(uniqueAlertId);
                LOG.log(Level.FINE, "** Getting stored groupAlert: {0} {1} {2}", new Object[]{uniqueAlertId, groupAlert, groupAlertsByUniqueIdMap});
            }
            LOG.log(Level.FINE, "Returning groupAlert: {0}", groupAlert);
            return groupAlert;
        }
    }

    /**
     * Compose the group identity for a matched subsystem alert. Always uses the
     * matching pattern name; if the mapping was configured with a non-blank
     * {@value #ADDITIONAL_GROUP_KEY_TAG} tag value, that value is appended
     * (separated by {@code /}).
     */
    static String composeGroupId(Mapping.Match m) {
        String patternName = m.getPatternName();
        // Pattern "P" with tag value "k" gives "P/k"; a missing, null or blank value gives "P".
        if (m.getTagNames().contains(ADDITIONAL_GROUP_KEY_TAG)) {
            String key = m.getTagValue(ADDITIONAL_GROUP_KEY_TAG);
            if (key != null && !key.isBlank()) {
                return patternName + "/" + key;
            }
        }
        return patternName;
    }

    /**
     * Runs with groupLock held by onAlert, so the check and the put cannot race with a flush
     * removing the entry.
     */
    private void scheduleFlushIfAbsent(String groupId, int delaySeconds) {
        if (pendingFlushes.containsKey(groupId)) {
            return;
        }
        // Fires once, delaySeconds after the first raise of the window.
        ScheduledFuture<?> future = flushScheduler.schedule(() -> {
            flushDelayedGroup(groupId);
        }, delaySeconds, TimeUnit.SECONDS);
        pendingFlushes.put(groupId, future);
    }

    /**
     * Removing the pending entry first lets the next raise start a new window. The group and every
     * full id mapped to it are then dropped, so a later raise rebuilds the group from the map, and
     * clear or acknowledgement events for those ids find no group until then.
     */
    private void flushDelayedGroup(String groupId) {
        AlertNotification notification = null;
        synchronized (groupLock) {
            pendingFlushes.remove(groupId);
            GroupAlert groupAlert = groupAlertsByUniqueIdMap.get(groupId);
            if (groupAlert == null) {
                return;
            }
            notification = groupAlert.toAlertNotification();
            // The two-argument remove deletes the entry only if it still maps to this same
            // instance.
            groupAlertsByUniqueIdMap.remove(groupId, groupAlert);
            subsystemAlertIdToUniqueIdMap.values().removeIf(id -> id.equals(groupId));
        }
        if (notification != null) {
            alertDispatcher.submitAlertNotification(notification, this);
        }
    }

    @Override
    public void alertAcknowledged(String subsystem, Alert alert, AlertState severity, String user, String msg) {
        LOG.log(Level.INFO, () -> "CCS Alert acknowledged. Subsystem: " + subsystem + " alertId: " + alert.getAlertId()
                + " severity: " + severity + " user: " + user + " msg: " + msg);
        String fullAlertId = subsystem + "/" + alert.getAlertId();
        AlertNotification notification = null;
        synchronized (groupLock) {
            GroupAlert groupAlert = getGroupAlert(getUniqueIdForFullAlertId(fullAlertId));
            if (groupAlert != null) {
                SubsystemAlert subsystemAlert = groupAlert.getSubsystemAlertForFullAlertId(fullAlertId);
                if (subsystemAlert != null) {
                    // A severity mismatch is only logged; the acknowledgement is applied
                    // regardless.
                    if (subsystemAlert.getSeverity() != severity) {
                        LOG.log(Level.WARNING, "Acknowledgment at severity {0}"
                                + " different than current severity {1} !!", new Object[]{severity, subsystemAlert.getSeverity()});
                    }
                    // The notification is built under the lock so it reflects the acknowledgement
                    // just applied.
                    subsystemAlert.acknowledge(user, msg);
                    notification = groupAlert.toAlertNotification();
                }
            }
        }
        if (notification != null) {
            alertDispatcher.submitAlertNotification(notification, this);
        }
    }

    @Override
    public void alertUnAcknowledged(String subsystem, Alert alert) {
        LOG.log(Level.INFO, () ->  "CCS Alert un-acknowledged. Subsystem: " + subsystem + " alertId: " + alert.getAlertId());
        String fullAlertId = subsystem + "/" + alert.getAlertId();
        AlertNotification notification = null;
        synchronized (groupLock) {
            GroupAlert groupAlert = getGroupAlert(getUniqueIdForFullAlertId(fullAlertId));
            if (groupAlert != null) {
                SubsystemAlert subsystemAlert = groupAlert.getSubsystemAlertForFullAlertId(fullAlertId);
                if (subsystemAlert != null) {
                    // Unknown ids produce no notification, matching the acknowledgement path.
                    subsystemAlert.unacknowledge();
                    notification = groupAlert.toAlertNotification();
                }
            }
        }
        if (notification != null) {
            alertDispatcher.submitAlertNotification(notification, this);
        }
    }
}
