package org.galvirio.ccs.subsystem.alertdispatcher.watcher;

import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.galvirio.ccs.command.annotations.Command;
import org.galvirio.ccs.commons.annotations.LookupField;
import org.galvirio.ccs.framework.HasLifecycle;
import org.galvirio.ccs.subsystem.alertdispatcher.AlertDispatcherSubsystem;
import org.galvirio.ccs.subsystem.alertdispatcher.AlertNotification;
import org.galvirio.ccs.subsystem.alertdispatcher.AlertNotificationComparator;
import org.galvirio.ccs.subsystem.alertdispatcher.DefaultAlertNotificationComparator;
import org.galvirio.ccs.subsystem.alertdispatcher.DispatchContext;
import org.galvirio.ccs.subsystem.alertdispatcher.GenericAlertSeverity;
import org.galvirio.ccs.subsystem.alertdispatcher.RoutingAlertHandler;
import org.galvirio.ccs.utilities.taitime.CCSTimeStamp;
import org.galvirio.sal.SAL;
import org.galvirio.sal.SALCommand;
import org.galvirio.sal.SALCommandResponse;
import org.galvirio.sal.SALEvent;
import org.galvirio.sal.SALException;
import org.galvirio.sal.SALTelemetry;
import org.galvirio.sal.camera.event.AlertRaisedEvent;
import org.galvirio.sal.watcher.command.AcknowledgeCommand;
import org.galvirio.sal.watcher.command.ShowAlarmsCommand;
import org.galvirio.sal.watcher.command.UnacknowledgeCommand;

/**
 * Bridge between the Alert dispatcher and the watcher.
 */
public class WatcherBridge extends RoutingAlertHandler implements HasLifecycle {

    private static final Logger LOG = Logger.getLogger(WatcherBridge.class.getName());

    @LookupField(strategy = LookupField.Strategy.TOP)
    private AlertDispatcherSubsystem dispatcher;

    @LookupField(strategy = LookupField.Strategy.DESCENDANTS)
    private WatcherBridgeConfig config;

    @LookupField(strategy = LookupField.Strategy.DESCENDANTS)
    private WatcherEventHandler watcherEventHandler;

    private WatcherBridgeSALLayer ocsInterface;

    private SAL<SALCommand, SALEvent, SALTelemetry> watcherManager;

    /**
     * This starts false, so every alert is recorded as NOT_DISPATCHED until onBackOnline() is
     * called.
     */
    private final AtomicBoolean online = new AtomicBoolean(false);

    private static final DefaultAlertNotificationComparator DIFF = new DefaultAlertNotificationComparator();

    public static final String NAME = "watcher";

    /**
     * Upper bound to wait for the watcher to respond to the matching publish.
     */
    private static final long CONFIRMATION_TIMEOUT_SECONDS = 1L;

    @Override
    public void init() {
    }

    @Override
    public void shutdown() {
        // The listener is removed before the layer shuts down, reversing the order used in
        // postStart().
        ocsInterface.removeSALEventListener(watcherEventHandler);
        ocsInterface.shutdown();
    }

    @Override
    public void postInit() {
        this.ocsInterface = new WatcherBridgeSALLayer(config);
    }

    @Override
    public void postStart() {
        if (watcherEventHandler != null) {
            /* The watcher manager and event listener are only set up when a WatcherEventHandler is present. */
            watcherManager = config.getWatcherManager();
            LOG.log(Level.INFO, "Got Watcher Manager {0}", watcherManager);
            // The listener is added before start(), so it is already in place when the layer
            // starts.
            ocsInterface.addSALEventListener(watcherEventHandler);
        }
        ocsInterface.start();
    }

    @Override
    public String getName() {
        return NAME;
    }

    /*
     * Confirmation futures, keyed by alert id, for publishes awaiting the matching watcher response.
     */
    private final ConcurrentHashMap<String, CompletableFuture<DispatchContext.Outcome>> pendingConfirmations = new ConcurrentHashMap<>();

    @Override
    protected void processAlertNotification(AlertNotification oldNotif, AlertNotification newNotif, DispatchContext ctx) {
        // One change can produce several difference types. Each is handled, and recorded in ctx,
        // separately.
        for (AlertNotificationComparator.AlertNotificationType type : DIFF.diff(oldNotif, newNotif)) {
            handleType(newNotif, type, ctx);
        }
    }

    private void handleType(AlertNotification alert, AlertNotificationComparator.AlertNotificationType type, DispatchContext ctx) {
        if (!online.get()) {
            LOG.log(Level.WARNING, "Watcher is OFFLINE!\nSkipping alert notification {0}", alert);
            /* A message was not sent to Watcher because it was offline. */
            ctx.recordOutcome(NAME, DispatchContext.Outcome.NOT_DISPATCHED);
            return;
        }
        Runnable publishTask = null;
        if (null != type) {
            switch (type) {
                // All three types publish the full current alert state as an AlertRaisedEvent.
                // isCleared is what distinguishes a clear.
                case CLEARED:
                case UPDATED:
                case RAISED:
                    publishTask = () -> {
                        AlertRaisedEvent are = AlertRaisedEvent.builder()
                                .additionalInfo("AdditionalInfo")
                                .alertId(alert.getAlertId())
                                .cause(alert.getReason())
                                .currentSeverity(alert.getSeverity().getWatcherId())
                                .description(alert.getDescription())
                                .highestSeverity(alert.getMaxSeverity().getWatcherId())
                                .isCleared(alert.isCleared())
                                .origin(config.getCameraCSC())
                                .timestampAlertStatusChanged(CCSTimeStamp.currentTime().getTAIDouble()).build();
                        ocsInterface.sendEvent(are);
                    };
                    break;
                case ACKNOWLEDGED:
                    // acknowledge
                    publishTask = () -> {
                        try {
                            // The watcher alarm name is the prefix plus the alert id. For example,
                            // camera CSC "X" and alert "A1" give "CameraAlert.X.A1".
                            AcknowledgeCommand ack = new AcknowledgeCommand(getWatcherAlertPrefix() + alert.getAlertId(), alert.getMaxSeverity().getWatcherId(), alert.getAcknowledgedBy());
                            SALCommandResponse response = watcherManager.issueCommand(ack);
                            // Each wait lasts up to 5 s and runs on the caller's thread, so this
                            // task can block for about 10 s. Failures are only logged, and the
                            // confirmation future is left to its own timeout.
                            response.waitForAck(Duration.ofSeconds(5));
                            int code = response.waitForCompletion(Duration.ofSeconds(5));
                            LOG.log(Level.INFO, "Got ack response: {0}", code);
                        } catch (SALException | TimeoutException ex) {
                            LOG.log(Level.WARNING, "Got exception acknowledging an alert with the watcher. ", ex);
                        }
                    };
                    break;
                case UNACKNOWLEDGED:
                    // unacknowledge
                    publishTask = () -> {
                        try {
                            UnacknowledgeCommand unack = new UnacknowledgeCommand(getWatcherAlertPrefix() + alert.getAlertId());
                            SALCommandResponse response = watcherManager.issueCommand(unack);
                            response.waitForAck(Duration.ofSeconds(5));
                            int code = response.waitForCompletion(Duration.ofSeconds(5));
                            LOG.log(Level.INFO, "Got unack response: {0}", code);
                        } catch (SALException | TimeoutException ex) {
                            LOG.log(Level.WARNING, "Got exception unacknowledging an alert with the watcher. ", ex);
                        }
                    };
                    break;
                default:
                    break;
            }
        }
        // A null type or a type with no case above is recorded as NOT_DISPATCHED and nothing is
        // published.
        if (publishTask == null) {
            ctx.recordOutcome(NAME, DispatchContext.Outcome.NOT_DISPATCHED);
            return;
        }
        /*
         * Register the confirmation future for this alert BEFORE publishing, so the watcher's response can never arrive
         * before it is visible. Completed by the matching inbound notification in updateAlertNotification().
         */
        CompletableFuture<DispatchContext.Outcome> confirmationFuture = new CompletableFuture<>();
        // The two-argument remove() deletes only this future. A newer future registered later for
        // the same alert id stays in place when this one completes or times out.
        confirmationFuture
                .whenComplete((outcome, t)
                        -> /* Ensures the confirmation is removed after completion. */
                                pendingConfirmations.remove(alert.getAlertId(), confirmationFuture));
        // This put() replaces any earlier pending future for the same alert. The replaced future
        // is completed along with this one, or ends by its own timeout.
        CompletableFuture<DispatchContext.Outcome> displaced = pendingConfirmations.put(alert.getAlertId(), confirmationFuture);
        if (displaced != null) {
            confirmationFuture.thenAccept(displaced::complete);
        }
        try {
            publishTask.run();
        } finally {
            // The confirmation timeout starts once the publish has returned.
            confirmationFuture.completeOnTimeout(DispatchContext.Outcome.NOT_DISPATCHED, CONFIRMATION_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        }
        // The future is recorded only after publishTask.run() returns, so for ACKNOWLEDGED and
        // UNACKNOWLEDGED the command waits have already elapsed.
        ctx.recordPublication(NAME, confirmationFuture);
    }

    protected void onWentOffline() {
        online.set(false);
        LOG.log(Level.WARNING, "**** Watcher went OFFLINE");
    }

    protected void onBackOnline() {
        LOG.log(Level.INFO, "**** Watcher is ONLINE");
        online.set(true);
    }

    protected void updateAlertNotification(AlertNotification notif) {
        LOG.log(Level.INFO, "Updating watcher notification {0}", notif);
        /*
         * Confirm a pending publish rather than re-enter the dispatcher. pendingConfirmations is keyed by alert id,
         * so a notification for an alert with a pending publish completes that publish.
         */
        CompletableFuture<DispatchContext.Outcome> future = pendingConfirmations.get(notif.getAlertId());
        // Any inbound notification for the alert id confirms the publish, whatever its content. It
        // is then not submitted to the dispatcher.
        if (future != null) {
            future.complete(DispatchContext.Outcome.DISPATCHED);
            return;
        }
        /*
         * Otherwise merge the inbound acknowledgement change into the dispatcher's current notification and submit it.
         */
        AlertNotification existing = dispatcher.getAlertNotification(notif.getAlertId());
        dispatcher.submitAlertNotification(mergeInboundAck(existing, notif), this);
    }

    /**
     * Apply an inbound watcher acknowledgement change onto the dispatcher's current notification WITHOUT overwriting the
     * dispatcher's other state.
     *
     * <p>This is a "last writer wins" acknowledged change. Only the acknowledgement attributes are taken from the inbound
     * (watcher) notification. The rest of the dispatcher notification is retained.
     *
     * <p>If there is no dispatcher notification to merge into, the inbound notification is used as-is (there is nothing
     * else to preserve).
     *
     * @param existing the dispatcher's current notification (or {@code null} if none exists yet)
     * @param inbound  the notification received from the watcher, carrying the acknowledgement change
     * @return the notification that should be submitted to the dispatcher
     */
    public static AlertNotification mergeInboundAck(AlertNotification existing, AlertNotification inbound) {
        if (existing == null) {
            return inbound;
        }
        AlertNotification merged = new AlertNotification(existing);
        merged.setAcknowledged(inbound.isAcknowledged());
        // acknowledgedBy is taken from inbound even when it is null, e.g. on an unacknowledge.
        merged.setAcknowledgedBy(inbound.getAcknowledgedBy());
        return merged;
    }

    protected String getWatcherAlertPrefix() {
        return "CameraAlert." + config.getCameraCSC() + ".";
    }

    /**
     * Command (for testing) to force an alert notification on this path.
     *
     * @param alertId   the AlertID
     * @param message   the alert message
     * @param level     the severity (watcher id)
     * @param cleared   true if cleared
     * @throws Exception if the alert cannot be raised
     */
    @Command(type = Command.CommandType.ACTION, level = 0)
    public void createTestAlert(String alertId, String message, int level, boolean cleared) throws Exception {
        AlertNotification n = new AlertNotification();
        n.setAlertId(alertId);
        n.setReason(message);
        // level is interpreted as a watcher severity id, the same id space used by getWatcherId()
        // when publishing.
        n.setSeverity(GenericAlertSeverity.getSeverityForWatcherId(level));
        n.setCleared(cleared);
        // The dispatcher's current notification is the old state, so only differences from it are
        // published. A null result means no prior notification.
        handleAlert(dispatcher.getAlertNotification(alertId), n, new DispatchContext());
    }

    /**
     * Acknowledge or unacknowledge an alert manually (for testing).
     *
     * @param alertId the Alert ID
     * @param ack     set to <code>true</code> to acknowledge, or false to unacknowledge
     * @throws Exception if the alert cannot be acknowledged or unacknowledged.
     */
    @Command(type = Command.CommandType.ACTION, level = 0)
    public void ackOrNackTestAlert(String alertId, boolean ack) throws Exception {
        AlertNotification existingNotification = dispatcher.getAlertNotification(alertId);
        if (existingNotification == null) {
            throw new IllegalArgumentException("Alert " + alertId + " does not exist.");
        }
        AlertNotification newNotif = new AlertNotification(existingNotification);
        if (ack) {
            newNotif.setAcknowledged(true);
            // Manual acknowledgements always use the fixed name "user".
            newNotif.setAcknowledgedBy("user");
        } else {
            newNotif.setAcknowledged(false);
        }
        handleAlert(existingNotification, newNotif, new DispatchContext());
    }

    @Command(type = Command.CommandType.ACTION, level = 0)
    public void showAlarms() throws Exception {
        ShowAlarmsCommand showAlarms = new ShowAlarmsCommand();
        // watcherManager is set only in postStart() when a WatcherEventHandler is present.
        SALCommandResponse response = watcherManager.issueCommand(showAlarms);
        response.waitForAck(Duration.ofSeconds(5));
        int code = response.waitForCompletion(Duration.ofSeconds(5));
        LOG.log(Level.INFO, "Got showAlarms response: " + code);
    }

}
