/*
 * Builds the agent's own dictionary of published data and tracks the dictionaries other agents
 * publish. Registration calls fill one dictionary. A state-change listener on the agent's
 * AgentStateService publishes that dictionary each time the phase enters OPERATIONAL and, if
 * dictionary listeners exist, starts listening. Listening adds one bus listener, which stores each
 * incoming dictionary by agent name, and one presence listener, which drops it when that agent
 * disconnects; both fire events to the dictionary listeners. Going OFF_LINE clears the listening
 * flag so that the next start registers both listeners again.
 */
package org.galvirio.ccs.services;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.galvirio.ccs.Agent;
import org.galvirio.ccs.bus.data.AgentInfo;
import org.galvirio.ccs.bus.data.DataProviderDictionary;
import org.galvirio.ccs.bus.data.DataProviderInfo;
import org.galvirio.ccs.bus.data.KeyValueData;
import org.galvirio.ccs.bus.data.KeyValueDataList;
import org.galvirio.ccs.bus.messages.StatusDataProviderDictionary;
import org.galvirio.ccs.bus.messages.StatusMessage;
import org.galvirio.ccs.bus.states.PhaseState;
import org.galvirio.ccs.messaging.AgentMessagingLayer;
import org.galvirio.ccs.messaging.AgentPresenceListener;
import org.galvirio.ccs.messaging.StatusMessageListener;

/**
 * Describes the data the agent publishes. Components register their data (a monitor its
 * channels); the dictionary is published when the agent starts. Listeners are told when the
 * dictionary of another agent arrives on the bus, and when that agent leaves.
 */
public class DataProviderDictionaryService implements AgentService {

    /** Told of the dictionaries of the other agents. */
    public interface DataProviderDictionaryListener {

        /**
         * Called once for each event, on each listener in the order the listeners were added.
         */
        void dataProviderDictionaryUpdate(DataProviderDictionaryEvent evt);
    }

    /** The dictionary of an agent arrived (ADDED), or the agent left (REMOVED). */
    public static class DataProviderDictionaryEvent {

        public enum EventType {
            ADDED, REMOVED
        }

        private final AgentInfo agentInfo;
        private final DataProviderDictionary dictionary;
        private final EventType type;

        /**
         * Built by the bus and presence listeners below; for a REMOVED event, the dictionary is
         * the last one received from that agent.
         */
        public DataProviderDictionaryEvent(AgentInfo agentInfo, DataProviderDictionary dictionary, EventType type) {
            this.agentInfo = agentInfo;
            this.dictionary = dictionary;
            this.type = type;
        }

        public AgentInfo getAgentInfo() {
            return agentInfo;
        }

        public DataProviderDictionary getDictionary() {
            return dictionary;
        }

        public EventType getEventType() {
            return type;
        }
    }

    private final Agent agent;
    private final DataProviderDictionary dictionary = new DataProviderDictionary();
    private final List<DataProviderDictionaryListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * The last dictionary received from each other agent, keyed by agent name; a newer one
     * replaces it and a disconnection removes it.
     */
    private final Map<String, DataProviderDictionary> remote = new ConcurrentHashMap<>();
    /**
     * True while the bus and presence listeners are registered on the current messaging layer;
     * guarded by this object's monitor.
     */
    private boolean listening;

    public DataProviderDictionaryService(Agent agent) {
        this.agent = agent;
        // The AgentStateService must already be present on the agent when this service is built,
        // because its result is used directly.
        AgentStateService states = agent.getAgentService(AgentStateService.class);
        // Runs on every state change, but only the transition into OPERATIONAL publishes, so later
        // changes while operational do not resend the dictionary.
        states.addStateChangeListener((now, old) -> {
            if (now.isInState(PhaseState.OPERATIONAL) && !old.isInState(PhaseState.OPERATIONAL)) {
                agent.sendStatusMessage(new StatusDataProviderDictionary(new DataProviderDictionary(dictionary)));
                // With no listeners nothing is subscribed; a listener added later subscribes
                // through addDataProviderDictionaryListener.
                if (!listeners.isEmpty()) {
                    listen();
                }
            } else if (now.isInState(PhaseState.OFF_LINE)) {
                // Inside the lambda, this is the service itself, so the flag is set under the same
                // monitor as listen(). Clearing it lets the next OPERATIONAL transition register
                // on the new messaging layer.
                synchronized (this) {
                    listening = false;
                }
            }
        });
    }

    /**
     * Returns the live dictionary that the registrations fill.
     */
    public DataProviderDictionary getDataProviderDictionary() {
        return dictionary;
    }

    public void registerDataProviderInfo(DataProviderInfo info) {
        dictionary.addDataProviderInfoToDictionary(info);
    }

    /** Registers a datum under its key; a list registers each of its entries under key/entry. */
    public void registerData(KeyValueData data) {
        // Example: a datum with key temp whose value is a list of entries a and b registers temp/a
        // and temp/b; a nested list adds one level, as temp/a/x.
        register(data.getKey(), data);
    }

    private void register(String path, KeyValueData data) {
        // A datum counts as a list either when it is itself a KeyValueDataList or when its value
        // is one.
        Object v = data instanceof KeyValueDataList ? data : data.getValue();
        if (v instanceof KeyValueDataList) {
            for (KeyValueData d : (KeyValueDataList) v) {
                register(path + "/" + d.getKey(), d);
            }
            return;
        }
        // The name is the last path segment; with no slash, lastIndexOf gives -1 and the whole
        // path is used, so temp stays temp and temp/b gives b.
        String name = path.substring(path.lastIndexOf('/') + 1);
        DataProviderInfo info = new DataProviderInfo(path, DataProviderInfo.Type.TRENDING, name);
        if (v != null) {
            // A null value gives an entry without a TYPE attribute.
            info.addAttribute(DataProviderInfo.Attribute.TYPE, v.getClass().getName());
        }
        dictionary.addDataProviderInfoToDictionary(info);
    }

    /** Registers the fields of a data class, each under path/field. */
    public void registerClass(Class<?> cls, String path) {
        // Walks from the class up through its superclasses and stops before Object, so a
        // subclass's fields are registered before its inherited ones.
        for (Class<?> k = cls; k != null && k != Object.class; k = k.getSuperclass()) {
            for (Field f : k.getDeclaredFields()) {
                // Static and synthetic fields get no entry.
                if (!Modifier.isStatic(f.getModifiers()) && !f.isSynthetic()) {
                    // Example: path mon and field current give mon/current, with TYPE set to the
                    // field's declared type name, such as double.
                    DataProviderInfo info = new DataProviderInfo(path + "/" + f.getName(), DataProviderInfo.Type.TRENDING, f.getName());
                    info.addAttribute(DataProviderInfo.Attribute.TYPE, f.getType().getName());
                    dictionary.addDataProviderInfoToDictionary(info);
                }
            }
        }
    }

    public void addDataProviderDictionaryListener(DataProviderDictionaryListener l) {
        listeners.add(l);
        // Before the agent is connected, the subscription waits for the OPERATIONAL transition
        // handled in the constructor.
        if (agent.getMessagingAccess() != null) {
            listen();
        }
    }

    public void removeDataProviderDictionaryListener(DataProviderDictionaryListener l) {
        listeners.remove(l);
    }

    private synchronized void listen() {
        AgentMessagingLayer m = agent.getMessagingAccess();
        // The flag keeps the two listeners from being added twice to the same messaging layer.
        if (listening || m == null) {
            return;
        }
        listening = true;
        m.addStatusMessageListener(busListener);
        m.getAgentPresenceManager().addAgentPresenceListener(presenceListener);
    }

    private final StatusMessageListener busListener = new StatusMessageListener() {
        @Override
        public void onStatusMessage(StatusMessage msg) {
            // A message without an origin agent is ignored, since each dictionary is stored under
            // its origin agent's name.
            if (msg instanceof StatusDataProviderDictionary && msg.getOriginAgentInfo() != null) {
                DataProviderDictionary d = ((StatusDataProviderDictionary) msg).getDataProviderDictionary();
                // Every dictionary received fires ADDED, even when it replaces one already held
                // for that agent.
                remote.put(msg.getOriginAgentInfo().getName(), d);
                fire(new DataProviderDictionaryEvent(msg.getOriginAgentInfo(), d, DataProviderDictionaryEvent.EventType.ADDED));
            }
        }
    };

    private final AgentPresenceListener presenceListener = new AgentPresenceListener() {
        @Override
        public void disconnected(AgentInfo... agents) {
            for (AgentInfo a : agents) {
                // Only an agent whose dictionary was received fires REMOVED, so an unknown agent
                // leaving produces no event.
                DataProviderDictionary d = remote.remove(a.getName());
                if (d != null) {
                    fire(new DataProviderDictionaryEvent(a, d, DataProviderDictionaryEvent.EventType.REMOVED));
                }
            }
        }
    };

    /**
     * Listeners are called in turn on the caller's thread with no catch, so an exception from one
     * stops the rest for that event.
     */
    private void fire(DataProviderDictionaryEvent e) {
        for (DataProviderDictionaryListener l : listeners) {
            l.dataProviderDictionaryUpdate(e);
        }
    }
}
