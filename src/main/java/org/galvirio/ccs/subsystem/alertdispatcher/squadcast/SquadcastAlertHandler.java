package org.galvirio.ccs.subsystem.alertdispatcher.squadcast;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.galvirio.ccs.Agent;
import org.galvirio.ccs.commons.annotations.ConfigurationParameter;
import org.galvirio.ccs.commons.annotations.LookupField;
import org.galvirio.ccs.commons.annotations.Persist;
import org.galvirio.ccs.framework.HasLifecycle;
import org.galvirio.ccs.subsystem.alertdispatcher.AlertDispatcherSubsystem;
import org.galvirio.ccs.subsystem.alertdispatcher.AlertNotification;
import org.galvirio.ccs.subsystem.alertdispatcher.AlertNotificationComparator;
import org.galvirio.ccs.subsystem.alertdispatcher.DefaultAlertNotificationComparator;
import org.galvirio.ccs.subsystem.alertdispatcher.DispatchContext;
import org.galvirio.ccs.subsystem.alertdispatcher.RoutingAlertHandler;
import org.galvirio.ccs.utilities.conv.InputConversionEngine;
import org.galvirio.ccs.utilities.conv.TypeUtils;

/**
 * An Alert handler that fires alerts into the Squadcast webhook.
 * <p>
 * Two integrations are available, both targeting the same Squadcast service:
 * </p>
 * <ul>
 * <li><b>Webhook payload push</b> (always on). Each alert is pushed to the
 * service-specific Squadcast webhook configured via the {@code payloadUrl}
 * parameter.</li>
 * <li><b>REST API acknowledgment sync</b> (on when {@code refreshToken} is set).
 * An acknowledgment in CCS is pushed to the Squadcast incident, and an
 * acknowledgment performed in the Squadcast UI is pushed back into CCS.</li>
 * </ul>
 */
public class SquadcastAlertHandler extends RoutingAlertHandler implements HasLifecycle {

    private static final Logger LOG = Logger.getLogger(SquadcastAlertHandler.class.getName());
    /**
     * One comparator shared by all calls; diff can return several change types for a single
     * old/new pair, and each is handled in turn below.
     */
    private static final DefaultAlertNotificationComparator DIFF = new DefaultAlertNotificationComparator();

    @ConfigurationParameter(isFinal = true)
    public volatile String payloadUrl = "";

    @ConfigurationParameter(isFinal = true)
    public volatile String refreshToken = "";

    @ConfigurationParameter(isFinal = true)
    public volatile String restBaseUrl = "https://api.squadcast.com";

    @ConfigurationParameter(isFinal = true)
    public volatile String authBaseUrl = "https://auth.squadcast.com";

    /**
     * Read only in init, where it is both the initial delay and the delay between poll passes, so
     * a later change has no effect on the running schedule.
     */
    @ConfigurationParameter
    private volatile int pollIntervalSeconds = 30;

    @LookupField(strategy = LookupField.Strategy.TOP)
    private Agent agent;

    // Back-reference to the dispatcher core, used to propagate acknowledgments that
    // originate in the Squadcast UI back into CCS.
    @LookupField(strategy = LookupField.Strategy.TOP)
    private AlertDispatcherSubsystem dispatcher;

    /**
     * Taken from the agent's "cluster" property, with "ir2" when it is missing or empty, and added
     * as a tag on every published incident.
     */
    private String cluster;

    private SquadcastProxy proxy;
    private SquadcastRestClient restClient;

    private ScheduledExecutorService pollScheduler;

    // Single worker thread that performs the Squadcast HTTP calls triggered by alert
    // dispatch (incident creation, acknowledgment). These calls can block, so they are
    // kept off the dispatcher core threads: a Squadcast outage must never delay alert
    // dispatch to other handlers or local consumers.
    private ExecutorService httpWorker;

    /**
     * Keyed by alert id and holds request id, incident id and ack state for each published alert
     * until it is cleared. The poll thread iterates this map while the worker thread writes it.
     */
    @Persist
    private final Map<String, SquadcastAlertInfo> persistedAlertInfoMap = new ConcurrentHashMap<>();

    /**
     * Maps Squadcast user id to display name. Entries are never removed, so each id is looked up
     * over REST until one lookup succeeds.
     */
    @Persist
    private final Map<String, String> persistedUserNameMap = new ConcurrentHashMap<>();

    public void init() {
        // Throws a RuntimeException when payloadUrl is malformed, so init fails.
        proxy = new SquadcastProxy(payloadUrl);
        restClient = new SquadcastRestClient(restBaseUrl, authBaseUrl, refreshToken);

        cluster = agent.getAgentInfo().getAgentProperty("cluster");
        if (cluster == null || "".equals(cluster)) {
            cluster = "ir2";
        }

        // A single thread runs worker tasks in submission order, so a publish, ack or clear for
        // one alert never overtakes an earlier one. Being a daemon, it does not keep the JVM
        // alive.
        httpWorker = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "Squadcast HTTP Worker");
            t.setDaemon(true);
            return t;
        });

        // Without a refresh token no poller is created and handleAcknowledged returns early, so no
        // acknowledgment is ever queued for it.
        if (restClient.isConfigured()) {
            pollScheduler = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "Squadcast Ack Poller");
                t.setDaemon(true);
                return t;
            });
            // Fixed delay, not fixed rate. With the default of 30, the first pass runs 30 s after
            // init and each later pass starts 30 s after the previous one ends.
            pollScheduler.scheduleWithFixedDelay(this::pollSquadcastAcknowledgments,
                    pollIntervalSeconds, pollIntervalSeconds, TimeUnit.SECONDS);
        } else {
            LOG.log(Level.INFO, "Squadcast REST API not configured (no refresh token); acknowledgment sync with Squadcast is disabled.");
        }
    }

    /**
     * shutdownNow drops queued worker tasks and interrupts running ones, so publishes or acks
     * still waiting are lost. Later submissions are rejected and only logged.
     */
    public void shutdown() {
        if (pollScheduler != null) {
            pollScheduler.shutdownNow();
        }
        if (httpWorker != null) {
            httpWorker.shutdownNow();
        }
    }

    @Override
    public String getName() {
        return "squadcast";
    }

    @Override
    protected void processAlertNotification(AlertNotification oldNotif, AlertNotification newNotif,
            DispatchContext ctx) {
        for (AlertNotificationComparator.AlertNotificationType type : DIFF.diff(oldNotif, newNotif)) {
            handleType(newNotif, type, ctx);
        }
    }

    private void handleType(AlertNotification alert, AlertNotificationComparator.AlertNotificationType type,
            DispatchContext ctx) {
        LOG.log(Level.INFO, "Squadcast handleType: id={0} severity={1} type={2}",
                new Object[]{alert.getAlertId(), alert.getSeverity(), type});
        switch (type) {
            // UPDATED goes through handleRaised, but that publishes only when no entry exists for
            // the alert id, so updates after the first publish send nothing.
            case RAISED:
            case UPDATED:
                handleRaised(alert, ctx);
                break;
            case ACKNOWLEDGED:
                handleAcknowledged(alert);
                break;
            case UNACKNOWLEDGED:
                handleUnacknowledged(alert);
                break;
            case CLEARED:
                String clearedId = alert.getAlertId();
                // Queued on the worker instead of removed here, so it runs after any publish still
                // queued for this alert. Otherwise that publish would re-add the entry after the
                // clear.
                runOnWorker(() -> persistedAlertInfoMap.remove(clearedId));
                break;
            default:
                break;
        }
    }

    /**
     * Runs a Squadcast REST API task on the dedicated worker thread, off the dispatcher core.
     */
    private void runOnWorker(Runnable task) {
        try {
            // A single-thread executor has an unbounded queue, so rejection here comes from
            // shutdown. The task is then dropped.
            httpWorker.execute(task);
        } catch (RejectedExecutionException e) {
            LOG.log(Level.FINE, "Squadcast HTTP worker rejected a task (shutting down).", e);
        }
    }

    private void handleRaised(AlertNotification alert, DispatchContext ctx) {
        SquadcastIncident incident = SquadcastIncident.fromAlertNotification(alert);
        incident.getTags().put("cluster", cluster);

        // Tag whether the alert was also handed to the escalation watcher.
        boolean dispatchedToWatcher = ctx.getOutcome("watcher") == DispatchContext.Outcome.DISPATCHED;
        // "delayed" only when the watcher outcome is DISPATCHED; any other outcome gives
        // "immediate".
        incident.getTags().put("escalation", dispatchedToWatcher ? "delayed" : "immediate");

        String alertId = alert.getAlertId();
        // Captured on the dispatch thread, so the stored ack reflects this notification rather
        // than a later change.
        boolean acknowledged = alert.isAcknowledged();
        runOnWorker(() -> {
            // Checked on the worker, so two quick RAISED/UPDATED calls for one id still publish
            // once: the second sees the entry the first stored.
            if (persistedAlertInfoMap.containsKey(alertId)) {
                // Already published for this alert.
                return;
            }

            // A null request id leaves the field unset, but the entry is stored as well. The entry
            // then blocks later publishes for this alert, and resolveIncidentId keeps returning null for it.
            String requestId = proxy.publishSquadcastIncident(incident);

            SquadcastAlertInfo info = new SquadcastAlertInfo();
            if (requestId != null) {
                info.setRequestId(requestId);
            }
            info.setAck(acknowledged);
            persistedAlertInfoMap.put(alertId, info);
        });
    }

    private void handleAcknowledged(AlertNotification alert) {
        String alertId = alert.getAlertId();
        if (!restClient.isConfigured()) {
            return;
        }
        runOnWorker(() -> {
            SquadcastAlertInfo info = persistedAlertInfoMap.get(alertId);
            // No entry means the alert was never published or was already cleared; the ack is
            // dropped, not queued.
            if (info == null) {
                return;
            }
            // Already acknowledged at publish time, by an earlier ack, or by the poller.
            if (Boolean.TRUE.equals(info.getAck())) {
                return;
            }

            String incidentId = resolveIncidentId(info);
            if (incidentId == null) {
                // The incident hasn't materialized in Squadcast yet. Remember the ack so the
                // background poller delivers it once the incident appears.
                info.setAckPending(true);
                LOG.log(Level.INFO, "Squadcast incident id for {0} not resolved yet; queued ack for the poller.", alertId);
                return;
            }

            // When the call returns false, ack stays unset and the ack is queued for the poller.
            if (restClient.acknowledge(incidentId)) {
                info.setAck(true);
                info.setAckPending(false);
            } else {
                info.setAckPending(true);
            }
        });
    }

    private void handleUnacknowledged(AlertNotification alert) {
        // Only drops any queued acknowledgment; nothing is undone in Squadcast.
        String alertId = alert.getAlertId();
        runOnWorker(() -> {
            SquadcastAlertInfo info = persistedAlertInfoMap.get(alertId);
            if (info != null) {
                info.setAckPending(false);
            }
        });
    }

    /**
     * Resolves (and caches) the Squadcast incident id for an alert, or {@code null} if it has
     * not materialized yet.
     */
    private String resolveIncidentId(SquadcastAlertInfo info) {
        // Only a non-null incident id is cached, so an unresolved request id is queried again on
        // every call, which means every poll pass.
        String incidentId = info.getIncidentId();
        if (incidentId != null) {
            return incidentId;
        }
        String requestId = info.getRequestId();
        if (requestId == null) {
            return null;
        }
        incidentId = restClient.resolveIncidentId(requestId);
        if (incidentId != null) {
            info.setIncidentId(incidentId);
        }
        return incidentId;
    }

    private void pollSquadcastAcknowledgments() {
        // The pass is skipped while disabled; the schedule itself keeps running.
        if (!enabled) {
            return;
        }
        // ConcurrentHashMap iteration is weakly consistent. Entries added or removed by the worker
        // during a pass may or may not be seen, and nothing is thrown.
        for (Map.Entry<String, SquadcastAlertInfo> entry : persistedAlertInfoMap.entrySet()) {
            String alertId = entry.getKey();
            SquadcastAlertInfo info = entry.getValue();
            try {
                String incidentId = resolveIncidentId(info);
                if (incidentId == null) {
                    continue;
                }

                // Flush any acknowledgment that was performed in CCS before the incident was
                // resolved (deferred from handleAcknowledged).
                if (info.isAckPending() && !Boolean.TRUE.equals(info.getAck())) {
                    if (restClient.acknowledge(incidentId)) {
                        info.setAck(true);
                        info.setAckPending(false);
                    }
                }

                SquadcastRestClient.IncidentStatus status = restClient.getIncidentStatus(incidentId);
                if (status == null) {
                    continue;
                }

                // Mirror an acknowledgment performed in the Squadcast UI back into CCS. The
                // persisted flag is checked so an already known acknowledgment is not
                // propagated again.
                boolean knownAck = Boolean.TRUE.equals(info.getAck());
                boolean nowAck = status.isAcknowledged();
                // Only the false-to-true change is mirrored; an unacknowledge in Squadcast is
                // never sent to CCS. The flag is set before submitting, so a failed submit is not
                // repeated on the next pass.
                if (nowAck && !knownAck) {
                    info.setAck(true);
                    submitAckChange(alertId, true, resolveAckUserName(status.acknowledgedBy()));
                }
            } catch (Exception e) {
                LOG.log(Level.WARNING, "Error polling Squadcast status for " + alertId, e);
            }
        }
    }

    private void submitAckChange(String alertId, boolean acknowledged, String acknowledgedBy) {
        AlertNotification existing = dispatcher.getAlertNotification(alertId);
        // The alert may be gone from CCS while its Squadcast incident is still open.
        if (existing == null) {
            LOG.log(Level.WARNING, "Squadcast reported an ack change for {0} but it is no longer active.", alertId);
            return;
        }
        AlertNotification n = new AlertNotification(existing);
        n.setAcknowledged(acknowledged);
        if (acknowledged) {
            // A null or blank user becomes "squadcast"; the log line below still shows the raw
            // value.
            n.setAcknowledgedBy(acknowledgedBy != null && !acknowledgedBy.isBlank() ? acknowledgedBy : "squadcast");
        }
        LOG.log(Level.INFO, "Propagating Squadcast {0} for alert {1} (by {2})",
                new Object[]{acknowledged ? "ACK" : "UNACK", alertId, acknowledgedBy});
        dispatcher.submitAlertNotification(n, this);
    }

    private String resolveAckUserName(String userId) {
        if (userId == null || userId.isBlank()) {
            // Null or blank ids, and ids whose lookup fails, are returned unchanged. Only
            // successful lookups are cached.
            return userId;
        }
        String cached = persistedUserNameMap.get(userId);
        if (cached != null) {
            return cached;
        }
        String name = restClient.resolveUserName(userId);
        if (name == null) {
            return userId;
        }
        persistedUserNameMap.put(userId, name);
        return name;
    }

    /**
     * Per-alert state persisted across restarts.
     */
    public static class SquadcastAlertInfo {

        private static final String REQUEST_ID = "request_id";
        private static final String INCIDENT_ID = "incident_id";
        private static final String ACK = "ack";
        private static final String ACK_PENDING = "ack_pending";

        /**
         * Every field is kept as a string in one map, so toString and the String constructor can
         * round-trip the whole object.
         */
        private Map<String, String> data = new ConcurrentHashMap<>();

        public SquadcastAlertInfo() {
        }

        public SquadcastAlertInfo(String input) {
            // Expects text in the form toString produces.
            data = new ConcurrentHashMap<>((Map) InputConversionEngine.convertArgToType(input, Map.class));
        }

        void setRequestId(String requestId) {
            data.put(REQUEST_ID, requestId);
        }

        void setIncidentId(String incidentId) {
            data.put(INCIDENT_ID, incidentId);
        }

        void setAck(boolean ack) {
            data.put(ACK, String.valueOf(ack));
        }

        void setAckPending(boolean pending) {
            data.put(ACK_PENDING, String.valueOf(pending));
        }

        public boolean isAckPending() {
            // A missing key parses as false.
            return Boolean.parseBoolean(data.get(ACK_PENDING));
        }

        public String getRequestId() {
            return data.get(REQUEST_ID);
        }

        public String getIncidentId() {
            return data.get(INCIDENT_ID);
        }

        public Boolean getAck() {
            // Tri-state: null when no ack was ever recorded. Callers compare against Boolean.TRUE,
            // so null counts as not acknowledged.
            if (data.containsKey(ACK)) {
                return Boolean.valueOf(data.get(ACK));
            } else {
                return null;
            }
        }

        @Override
        public String toString() {
            return TypeUtils.stringify(data);
        }
    }
}
