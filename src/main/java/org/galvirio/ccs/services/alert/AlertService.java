/*
 * Keeps the agent's registered alerts, clear handlers and raised alerts; the raised alerts live in
 * a RaisedAlertBookkeeper guarded by its own monitor. Raise, clear and acknowledgement calls
 * change the bookkeeper under that lock and take a RaisedAlertSummary snapshot there, then notify
 * listeners and send the status message outside the lock. A state-change listener publishes the
 * full summary on entry to OPERATIONAL and, if a filter was set, subscribes to the bus; OFF_LINE
 * clears the subscribed flag. Summaries arriving from accepted agents are cached per agent and
 * compared with the previous one to derive connection, update and acknowledgement events.
 */
package org.galvirio.ccs.services.alert;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import org.galvirio.ccs.Agent;
import org.galvirio.ccs.RaisedAlertBookkeeper;
import org.galvirio.ccs.bus.data.AgentInfo;
import org.galvirio.ccs.bus.data.Alert;
import org.galvirio.ccs.bus.data.RaisedAlertHistory;
import org.galvirio.ccs.bus.data.RaisedAlertSummary;
import org.galvirio.ccs.bus.messages.StatusClearedAlert;
import org.galvirio.ccs.bus.messages.StatusMessage;
import org.galvirio.ccs.bus.messages.StatusRaisedAlert;
import org.galvirio.ccs.bus.messages.StatusRaisedAlertSummary;
import org.galvirio.ccs.bus.states.AlertState;
import org.galvirio.ccs.bus.states.PhaseState;
import org.galvirio.ccs.framework.ClearAlertHandler;
import org.galvirio.ccs.messaging.AgentMessagingLayer;
import org.galvirio.ccs.messaging.AgentPresenceListener;
import org.galvirio.ccs.messaging.StatusMessageListener;
import org.galvirio.ccs.services.AgentService;
import org.galvirio.ccs.services.AgentStateService;
import org.galvirio.ccs.utilities.logging.Logger;
import org.galvirio.ccs.utilities.taitime.CCSTimeStamp;

/**
 * The alerts of an agent. Components register the alerts they may raise, raise them at a
 * severity with a cause, and clear them; a clear is refused when the alert's
 * {@link ClearAlertHandler} says its condition still holds. Each raise and clear is told to the
 * listeners and, once the agent is on the bus, published there ({@link StatusRaisedAlert},
 * {@link StatusClearedAlert}, and the whole {@link StatusRaisedAlertSummary} when the agent
 * starts or an alert is acknowledged). An agent that calls {@link #startStatusAlertListening}
 * also tells its listeners of the alerts of the other agents.
 */
public class AlertService implements AgentService {

    private static final Logger LOG = Logger.getLogger("org.galvirio.ccs.services.alert");

    /** When a raise of an alert is told to listeners and published. */
    public enum RaiseAlertStrategy {
        /** Every raise. */
        ALWAYS,
        /** Only when the alert was not raised, or its severity changed. */
        ON_SEVERITY_CHANGE
    }

    private final Agent agent;
    /**
     * Insertion-ordered and not thread-safe, so every access locks on the map itself.
     */
    private final Map<String, Alert> registered = new LinkedHashMap<>();
    /**
     * Only alerts registered with a handler have an entry here; an alert without one is always
     * clearable.
     */
    private final Map<String, ClearAlertHandler> clearHandlers = new ConcurrentHashMap<>();
    private final RaisedAlertBookkeeper bookkeeper = new RaisedAlertBookkeeper();
    private final List<AlertListener> listeners = new CopyOnWriteArrayList<>();
    private final List<AlertAcknowledgmentListener> ackListeners = new CopyOnWriteArrayList<>();
    /** The last summary seen from each agent listened to. */
    private final Map<String, RaisedAlertSummary> remoteSummaries = new ConcurrentHashMap<>();
    /**
     * Set by startStatusAlertListening and null until then; while it is null the bus listeners
     * ignore every message and disconnection.
     */
    private volatile Predicate<AgentInfo> listenTo;
    /**
     * True while remoteListener and presenceListener are registered on the current messaging
     * layer.
     */
    private volatile boolean listening;

    public AlertService(Agent agent) {
        this.agent = agent;
        AgentStateService states = agent.getAgentService(AgentStateService.class);
        // Without a state service, nothing is published at start, and bus listening begins only
        // through startStatusAlertListening on an already connected agent.
        if (states != null) {
            states.addStateChangeListener((now, old) -> {
                if (now.isInState(PhaseState.OPERATIONAL) && !old.isInState(PhaseState.OPERATIONAL)) {
                    agentStarted();
                } else if (now.isInState(PhaseState.OFF_LINE)) {
                    // Clearing the flag lets the next start subscribe again on the new messaging
                    // layer; the cached remote summaries are kept.
                    listening = false;
                }
            });
        }
    }

    public void registerAlert(Alert alert) {
        registerAlert(alert, null);
    }

    /** Registers an alert; the handler, if any, decides whether it may be cleared. */
    public void registerAlert(Alert alert, ClearAlertHandler handler) {
        synchronized (registered) {
            registered.put(alert.getAlertId(), alert);
        }
        // A null handler leaves any handler registered earlier under the same id in place.
        if (handler != null) {
            clearHandlers.put(alert.getAlertId(), handler);
        }
    }

    public List<Alert> getRegisteredAlerts() {
        synchronized (registered) {
            return new ArrayList<>(registered.values());
        }
    }

    /**
     * Defaults to ALWAYS, so a repeat raise at the same severity is still notified and sent.
     */
    public void raiseAlert(Alert alert, AlertState state, String cause) {
        raiseAlert(alert, state, cause, RaiseAlertStrategy.ALWAYS);
    }

    /** Raises an alert (registering it if it was not) at a severity, NOMINAL included. */
    public void raiseAlert(Alert alert, AlertState state, String cause, RaiseAlertStrategy strategy) {
        synchronized (registered) {
            // putIfAbsent keeps the first Alert object registered under an id.
            registered.putIfAbsent(alert.getAlertId(), alert);
        }
        RaisedAlertSummary summary;
        synchronized (bookkeeper) {
            RaisedAlertHistory before = bookkeeper.getHistory(alert.getAlertId());
            // Example: with ON_SEVERITY_CHANGE, raising an alert that is already at severity S
            // again at S returns here with nothing recorded, while raising it at another severity
            // goes on.
            if (strategy == RaiseAlertStrategy.ON_SEVERITY_CHANGE && before != null && before.getLatestAlertState() == state) {
                return;
            }
            bookkeeper.raiseAlert(alert, state, CCSTimeStamp.currentTime(), cause);
            // The summary is built while the lock is held, so it matches this raise even if
            // another thread raises or clears right after.
            summary = new RaisedAlertSummary(bookkeeper);
        }
        // Listeners and the bus are called after the lock is released, so slow listeners do not
        // hold up raises and clears on other threads.
        LOG.info("Alert " + alert.getAlertId() + " raised at " + state + ": " + cause);
        notifyListeners(new AlertEvent(agent.getName(), alert, summary, AlertEvent.AlertEventType.ALERT_RAISED));
        agent.sendStatusMessage(new StatusRaisedAlert(summary, alert, state, cause));
    }

    /** Clears the given raised alerts, those whose handler allows it; returns the ids cleared. */
    public List<String> clearAlerts(String... alertIds) {
        List<String> cleared = new ArrayList<>();
        RaisedAlertSummary summary;
        synchronized (bookkeeper) {
            for (String id : alertIds) {
                // Ids that are not raised are skipped silently and never appear in the result.
                RaisedAlertHistory h = bookkeeper.getHistory(id);
                if (h == null) {
                    continue;
                }
                ClearAlertHandler handler = clearHandlers.get(id);
                // No handler means the alert is cleared; with a handler, only CLEAR_ALERT clears,
                // and any other code is logged while the alert stays raised.
                ClearAlertHandler.ClearAlertCode code = handler == null ? ClearAlertHandler.ClearAlertCode.CLEAR_ALERT
                        : handler.canClearAlert(h.getLatestAlert(), h.getLatestAlertState());
                if (code == ClearAlertHandler.ClearAlertCode.CLEAR_ALERT) {
                    bookkeeper.clearAlert(id);
                    cleared.add(id);
                } else {
                    LOG.info("Alert " + id + " not cleared: " + code);
                }
            }
            summary = new RaisedAlertSummary(bookkeeper);
        }
        // When nothing was cleared, no event or message is sent and the returned list is empty.
        if (!cleared.isEmpty()) {
            String[] ids = cleared.toArray(new String[0]);
            notifyListeners(new AlertEvent(agent.getName(), ids, summary, AlertEvent.AlertEventType.ALERT_CLEARED));
            agent.sendStatusMessage(new StatusClearedAlert(summary, ids));
        }
        return cleared;
    }

    public List<String> clearAllAlerts() {
        // Takes the ids of every recorded alert, so the handlers still decide each one and some
        // alerts may stay raised.
        return clearAlerts(bookkeeper.getHistories().keySet().toArray(new String[0]));
    }

    public RaisedAlertSummary getRaisedAlertSummary() {
        synchronized (bookkeeper) {
            return new RaisedAlertSummary(bookkeeper);
        }
    }

    /** Acknowledges raised alerts as a user; the acknowledgement is published with the summary. */
    public void acknowledgeAlertsForUser(String user, String message, String... alertIds) {
        // Example: acknowledging a raised, unacknowledged alert as user u stores u and the
        // message, tells the acknowledgment listeners, then sends the whole summary.
        setAcknowledgement(new RaisedAlertHistory.Acknowledgement(user, message), alertIds);
    }

    public void unacknowledgeAlerts(String... alertIds) {
        setAcknowledgement(null, alertIds);
    }

    /**
     * A null acknowledgement means unacknowledge.
     */
    private void setAcknowledgement(RaisedAlertHistory.Acknowledgement ack, String... alertIds) {
        List<RaisedAlertHistory> changed = new ArrayList<>();
        RaisedAlertSummary summary;
        synchronized (bookkeeper) {
            for (String id : alertIds) {
                RaisedAlertHistory h = bookkeeper.getHistory(id);
                // Only a change of acknowledged state counts: acknowledging an alert that is
                // already acknowledged keeps the first user and message, and unknown ids are
                // ignored.
                if (h != null && h.isAcknowledged() != (ack != null)) {
                    h.setAcknowledgement(ack);
                    changed.add(h);
                }
            }
            summary = new RaisedAlertSummary(bookkeeper);
        }
        if (changed.isEmpty()) {
            return;
        }
        for (RaisedAlertHistory h : changed) {
            notifyAcknowledgment(agent.getName(), h);
        }
        // Acknowledgements are published as a full summary; a listening AlertService finds the
        // change by comparing it with the previous summary.
        agent.sendStatusMessage(new StatusRaisedAlertSummary(summary));
    }

    /** The registered alerts, one a line as {@code id  (description)}. */
    public String printRegisteredAlerts() {
        // Example output: the line "mon registered Alerts:", then one line per alert, such as "a
        // (description)".
        StringBuilder sb = new StringBuilder(agent.getName()).append(" registered Alerts:\n");
        for (Alert a : getRegisteredAlerts()) {
            sb.append(a.getAlertId()).append("  (").append(a.getDescription()).append(")\n");
        }
        return sb.toString();
    }

    public void addListener(AlertListener l) {
        listeners.add(l);
    }

    public void removeListener(AlertListener l) {
        listeners.remove(l);
    }

    public void addAcknowledgmentListener(AlertAcknowledgmentListener l) {
        ackListeners.add(l);
    }

    public void removeAcknowledgmentListener(AlertAcknowledgmentListener l) {
        ackListeners.remove(l);
    }

    /**
     * Tells the listeners, from now on, of the alerts of the other agents that the filter
     * accepts, and of those agents joining and leaving the bus.
     */
    public void startStatusAlertListening(Predicate<AgentInfo> filter) {
        // Each call replaces the filter; a null filter stops events from other agents without
        // unsubscribing.
        listenTo = filter;
        // If the agent is not connected yet, agentStarted subscribes at the OPERATIONAL
        // transition.
        if (agent.getMessagingAccess() != null) {
            listenOnBus();
        }
    }

    private void agentStarted() {
        // Publishing the whole summary at start lets listening agents learn the current alerts.
        // They see it as AGENT_CONNECTION the first time they hear from this agent.
        agent.sendStatusMessage(new StatusRaisedAlertSummary(getRaisedAlertSummary()));
        if (listenTo != null) {
            listenOnBus();
        }
    }

    private synchronized void listenOnBus() {
        AgentMessagingLayer m = agent.getMessagingAccess();
        // Runs under the monitor together with the flag, so concurrent start and
        // startStatusAlertListening calls add the listeners only once per layer.
        if (listening || m == null) {
            return;
        }
        listening = true;
        m.addStatusMessageListener(remoteListener);
        m.getAgentPresenceManager().addAgentPresenceListener(presenceListener);
    }

    private final StatusMessageListener remoteListener = new StatusMessageListener() {
        @Override
        public void onStatusMessage(StatusMessage msg) {
            // The filter is read once into a local variable, so a concurrent change cannot swap it
            // between the null check and the test.
            AgentInfo origin = msg.getOriginAgentInfo();
            Predicate<AgentInfo> f = listenTo;
            // Only summary messages count; raise and clear messages reach the branches below only
            // when they are also StatusRaisedAlertSummary messages.
            if (!(msg instanceof StatusRaisedAlertSummary) || origin == null || f == null || !f.test(origin)) {
                return;
            }
            String source = origin.getName();
            RaisedAlertSummary summary = ((StatusRaisedAlertSummary) msg).getRaisedAlertSummary();
            // Every accepted message, raises and clears included, replaces the cached summary, so
            // the next comparison is made against the latest state.
            RaisedAlertSummary previous = remoteSummaries.put(source, summary);
            if (msg instanceof StatusRaisedAlert) {
                notifyListeners(new AlertEvent(source, ((StatusRaisedAlert) msg).getRaisedAlert(), summary, AlertEvent.AlertEventType.ALERT_RAISED));
            } else if (msg instanceof StatusClearedAlert) {
                notifyListeners(new AlertEvent(source, ((StatusClearedAlert) msg).getClearedAlertIds(), summary, AlertEvent.AlertEventType.ALERT_CLEARED));
            } else {
                // A plain summary gives AGENT_CONNECTION when nothing is cached from that agent
                // and ALERT_UPDATE otherwise, with a null alert either way.
                notifyListeners(new AlertEvent(source, (Alert) null, summary,
                        previous == null ? AlertEvent.AlertEventType.AGENT_CONNECTION : AlertEvent.AlertEventType.ALERT_UPDATE));
                for (RaisedAlertHistory h : summary.getAllRaisedAlertHistories()) {
                    // An alert absent from the previous summary counts as unacknowledged there.
                    RaisedAlertHistory p = previous == null ? null : previous.getRaisedAlert(h.getLatestAlert().getAlertId());
                    // Example: an alert acknowledged now but not before fires alertAcknowledged;
                    // one acknowledged before but not now fires alertUnAcknowledged; an unchanged
                    // one fires nothing.
                    if (h.isAcknowledged() != (p != null && p.isAcknowledged())) {
                        notifyAcknowledgment(source, h);
                    }
                }
            }
        }
    };

    private final AgentPresenceListener presenceListener = new AgentPresenceListener() {
        @Override
        public void disconnected(AgentInfo... agents) {
            for (AgentInfo a : agents) {
                Predicate<AgentInfo> f = listenTo;
                // The agent's own name is skipped. AGENT_DISCONNECTION is sent even for an agent
                // never heard from, carrying an empty summary.
                if (f != null && f.test(a) && !a.getName().equals(agent.getName())) {
                    RaisedAlertSummary last = remoteSummaries.remove(a.getName());
                    notifyListeners(new AlertEvent(a.getName(), (Alert) null, last == null ? new RaisedAlertSummary() : last,
                            AlertEvent.AlertEventType.AGENT_DISCONNECTION));
                }
            }
        }
    };

    /**
     * A RuntimeException from one listener is logged, and the remaining listeners still get the
     * event.
     */
    private void notifyListeners(AlertEvent event) {
        for (AlertListener l : listeners) {
            try {
                l.onAlert(event);
            } catch (RuntimeException x) {
                LOG.warn("Alert listener failed on " + event, x);
            }
        }
    }

    private void notifyAcknowledgment(String source, RaisedAlertHistory h) {
        for (AlertAcknowledgmentListener l : ackListeners) {
            try {
                if (h.isAcknowledged()) {
                    // Passes the latest alert, its current severity, and the acknowledgement's
                    // user and message.
                    l.alertAcknowledged(source, h.getLatestAlert(), h.getLatestAlertState(), h.getAcknowledgement().user, h.getAcknowledgement().message);
                } else {
                    l.alertUnAcknowledged(source, h.getLatestAlert());
                }
            } catch (RuntimeException x) {
                LOG.warn("Acknowledgment listener failed", x);
            }
        }
    }
}
