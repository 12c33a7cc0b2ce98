/*
 * Routes alert notifications to a set of handlers on one background thread. Callers enqueue a
 * notification with submitAlertNotification and get a future back. The queue thread takes tasks in
 * arrival order and passes each one to every enabled handler except its source. It then stores the
 * notification by alert id, so each handler receives the previously stored notification for that
 * id as the old one. Two commands let an operator inject a test notification and collect
 * registered alerts from connected agents.
 */
package org.galvirio.ccs.subsystem.alertdispatcher;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.galvirio.ccs.PersistencyService;
import org.galvirio.ccs.Subsystem;
import org.galvirio.ccs.bus.data.AgentInfo;
import org.galvirio.ccs.bus.messages.CommandRequest;
import org.galvirio.ccs.camera.Camera;
import org.galvirio.ccs.command.annotations.Command;
import org.galvirio.ccs.commons.annotations.ConfigurationParameter;
import org.galvirio.ccs.commons.annotations.LookupField;
import org.galvirio.ccs.framework.HasLifecycle;
import org.galvirio.ccs.messaging.ConcurrentMessagingUtils;
import org.galvirio.ccs.subsystem.alertdispatcher.ccs.ProcessRegisteredAlerts;

public class AlertDispatcherSubsystem extends Subsystem implements HasLifecycle {

    private static final Logger LOG = Logger.getLogger(AlertDispatcherSubsystem.class.getName());

    /**
     * Latest uncleared notification per alert id; only the queue thread writes it, so handler
     * calls and map updates for one id never interleave.
     */
    private final Map<String, AlertNotification> activeNotificationsMap = new ConcurrentHashMap<>();
    /**
     * Handlers are found among this component's descendants, and dispatch visits them in list
     * order.
     */
    @LookupField(strategy = LookupField.Strategy.DESCENDANTS)
    private List<AlertHandler> alertHandlers = new ArrayList<>();
    @ConfigurationParameter
    private volatile Camera device = Camera.MAIN_CAMERA;

    private ConcurrentMessagingUtils cmu;

    private Future alertNotificationProcessingQueueFuture;
    /**
     * Capacity is 1000 pending tasks; once full, new submissions fail at once instead of blocking
     * the caller.
     */
    private final BlockingQueue<AlertNotificationTask> alertNotificationQueue = new LinkedBlockingQueue<>(1000);

    AlertDispatcherSubsystem() {
        super("alert-dispatcher", AgentInfo.AgentType.SERVICE);
    }

    @Override
    public void init() {

        cmu = new ConcurrentMessagingUtils(getMessagingAccess());

        PersistencyService persistence = getAgentPersistenceService();
        if (persistence != null) {
            persistence.setAutomatic(true, true);
        } else {
            LOG.log(Level.WARNING, "No persistence service available; @Persist state will not survive a restart.");
        }

        // Daemon thread, so this loop alone does not keep the JVM running.
        ExecutorService queueExecutor = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "AlertNotification Processing Queue");
            t.setDaemon(true);
            return t;
        });

        // The submitted Runnable loops until interrupted; shutdown cancels this future to stop it.
        alertNotificationProcessingQueueFuture = queueExecutor.submit(this::processAlertNotificationQueue);

    }

    @Override
    public void postStart() {
    }

    @Override
    public void shutdown() {
        // cancel(true) interrupts the queue thread, whether it is blocked in take() or between
        // tasks; clearing then drops tasks that were still pending.
        alertNotificationProcessingQueueFuture.cancel(true);
        alertNotificationQueue.clear();
    }

    public Camera getCamera() {
        return device;
    }

    private void processAlertNotificationQueue() {
        // The loop condition is rechecked after each task, so an interrupt ends the loop once the
        // current dispatch returns.
        while (!Thread.currentThread().isInterrupted()) {
            try {
                AlertNotificationTask task = alertNotificationQueue.take();
                try {
                    DispatchContext ctx = handleAlertNotification(task.notification(), task.handler());
                    task.future().complete(ctx);
                } catch (Exception e) {
                    // A failure from the dispatch itself is passed to the waiting caller through
                    // the future rather than stopping the loop.
                    task.future().completeExceptionally(e);
                }
            } catch (InterruptedException e) {
                // take() clears the interrupt flag when it throws, so it is set again here;
                // otherwise the while condition would keep looping.
                Thread.currentThread().interrupt();
            }
        }
    }

    private DispatchContext handleAlertNotification(AlertNotification notification, AlertHandler sourceHandler) {

        // Read before any handler runs, so handlers compare against the prior state; it is null
        // for a new id or one cleared earlier.
        AlertNotification existingNotification = activeNotificationsMap.get(notification.getAlertId());
        String sourceName = (sourceHandler == null) ? "null" : sourceHandler.getName();
        LOG.log(Level.INFO, "Processing notification {0} from source {1}", new Object[]{notification, sourceName});

        // create a Dispatch Context for use throughout the processing of this alert.
        DispatchContext ctx = new DispatchContext();

        // dispatch notification to all alert handlers except the originator
        for (AlertHandler handler : alertHandlers) {
            // The source is skipped by identity; a null source means every enabled handler
            // receives the notification.
            if (handler != sourceHandler && handler.isEnabled()) {
                try {
                    LOG.log(Level.INFO, "Processing AlertHandler: {0}", handler.getName());
                    handler.handleAlert(existingNotification, notification, ctx);
                } catch (Throwable t) {
                    LOG.log(Level.WARNING, "Exception handling alert notification {0} by alert handler {1}.\n{2}", new Object[]{notification, handler.getName(), t});
                }
            }
        }

        // Map keeping mechanics. Always map latest notification (same id replaces old)
        if (notification.isCleared()) {
            activeNotificationsMap.remove(notification.getAlertId());
        } else {
            activeNotificationsMap.put(notification.getAlertId(), notification);
        }
        return ctx;
    }

    private record AlertNotificationTask(AlertNotification notification,
                                         AlertHandler handler,
                                         CompletableFuture<DispatchContext> future) {
    }

    /**
     * Synchronized so concurrent submitters enqueue one at a time; the returned future completes
     * with the handlers' context once the queue thread has run them.
     */
    public synchronized Future<DispatchContext> submitAlertNotification(AlertNotification notification, AlertHandler sourceHandler) {
        CompletableFuture<DispatchContext> future = new CompletableFuture<>();
        if (!alertNotificationQueue.offer(new AlertNotificationTask(notification, sourceHandler, future))) {
            LOG.log(Level.WARNING, "Alert notification queue is full; notification {0} not dispatched", notification);
            // When the queue is full, get() on the returned future throws an ExecutionException
            // wrapping this IllegalStateException.
            future.completeExceptionally(new IllegalStateException("Alert notification queue is full"));
        }
        return future;
    }

    public AlertNotification getAlertNotification(String alertId) {
        return activeNotificationsMap.get(alertId);
    }

    /**
     * Builds a notification from command arguments, dispatches it and waits up to 5 seconds,
     * throwing TimeoutException if it is not processed in time.
     */
    @Command(type = Command.CommandType.ACTION, level = 0)
    public void processTestNotification(String sourceHandler, String alertId, String message, String level, boolean cleared, boolean acknowledged) throws Throwable {
        AlertNotification alertNotif = new AlertNotification();
        alertNotif.setAlertId(alertId);
        alertNotif.setReason(message);
        // Unknown level names throw IllegalArgumentException before anything is queued.
        alertNotif.setSeverity(GenericAlertSeverity.getSeverityByName(level));
        alertNotif.setCleared(cleared);
        alertNotif.setAcknowledged(acknowledged);
        // acknowledgedBy is only set when acknowledged is true; it is written after
        // setAcknowledged, because setAcknowledged(false) resets it to an empty string.
        if (acknowledged) {
            alertNotif.setAcknowledgedBy(sourceHandler);
        }
        // An unknown handler name gives null, so the test notification goes to all enabled
        // handlers.
        AlertHandler handler = getAlertHandlerByName(sourceHandler);
        Future<DispatchContext> f = submitAlertNotification(alertNotif, handler);
        DispatchContext ctx = f.get(5, TimeUnit.SECONDS);
        LOG.log(Level.INFO, "Test notification dispatched: {0}", ctx);
    }

    private AlertHandler getAlertHandlerByName(String name) {
        for (AlertHandler h : alertHandlers) {
            // Returns the first handler whose name matches exactly, or null when none does.
            if (h.getName().equals(name)) {
                return h;
            }
        }
        return null;
    }

    @Command(type = Command.CommandType.ACTION, level = 0)
    public String processClusterRegisteredAlerts() {
        StringBuilder sb = new StringBuilder();
        List<AgentInfo> listOfAgents = getMessagingAccess().getAgentPresenceManager().listConnectedAgents();
        for (AgentInfo ai : listOfAgents) {
            if (ai.isAgentWorkerOrService()) {
                CommandRequest request = new CommandRequest(ai.getName(), "printRegisteredAlerts");
                try {
                    // Each agent gets 2 seconds; an agent that fails or times out is logged and
                    // left out, and the others are still collected.
                    String alerts = (String) cmu.sendSynchronousCommand(request, Duration.ofSeconds(2));
                    sb.append(alerts).append("\n");
                } catch (Exception e) {
                    LOG.log(Level.INFO, "Problem fetching registered alerts for " + ai.getName(), e);
                }
            }
        }
        return ProcessRegisteredAlerts.processRegisteredAlerts(sb.toString(), getCamera());
    }
}
