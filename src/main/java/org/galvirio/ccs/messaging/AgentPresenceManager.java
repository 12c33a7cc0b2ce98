package org.galvirio.ccs.messaging;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import org.galvirio.ccs.bus.data.AgentInfo;
import org.galvirio.ccs.bus.messages.StatusMessage;
import org.galvirio.ccs.bus.states.PhaseState;
import org.galvirio.ccs.utilities.logging.Logger;

/**
 * Knows which agents are on the bus. Transport members are known by name as they join; an
 * agent is connecting, with its info, once a status message from it is seen, connected once it
 * has started (a status out of the INITIALIZING phase, its properties being set while it
 * initializes), and disconnected when it leaves the transport or sends a status in the OFF_LINE
 * phase.
 * Listeners are told on one thread of their own, in the order of the events.
 */
public class AgentPresenceManager implements StatusMessageListener, ClusterMembershipListener {

    private static final Logger log = Logger.getLogger("org.galvirio.ccs.bus.presence");
    private final AgentInfo self;
    private final AgentMessagingLayer messagingLayer;
    private final Map<String, AgentInfo> connected = new LinkedHashMap<>();
    private final Set<String> members = ConcurrentHashMap.newKeySet();
    /** The agents that listeners were told are connected. */
    private final Set<String> started = new java.util.HashSet<>();
    private final List<AgentPresenceListener> listeners = new CopyOnWriteArrayList<>();
    private final ExecutorService notifier = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "AgentPresence");
        t.setDaemon(true);
        return t;
    });

    public AgentPresenceManager(AgentInfo self, AgentMessagingLayer messagingLayer) {
        this.self = self;
        this.messagingLayer = messagingLayer;
    }

    /** Adds a listener, then tells it of the agents already connected. */
    public void addAgentPresenceListener(AgentPresenceListener l) {
        messagingLayer.waitForMessageLayerConnection();
        synchronized (connected) {
            listeners.add(l);
            AgentInfo[] now = connected.values().stream().filter(a -> started.contains(a.getName())).toArray(AgentInfo[]::new);
            if (now.length > 0) {
                notifier.execute(() -> l.connected(now));
            }
        }
    }

    public void removeAgentPresenceListener(AgentPresenceListener l) {
        listeners.remove(l);
    }

    /** The agents connected now, this one aside. */
    public List<AgentInfo> listConnectedAgents() {
        messagingLayer.waitForMessageLayerConnection();
        synchronized (connected) {
            return connected.values().stream().filter(a -> started.contains(a.getName())).collect(Collectors.toCollection(ArrayList::new));
        }
    }

    /** Whether the agent is on the bus, connected or known as a transport member. */
    public boolean agentExists(String name) {
        synchronized (connected) {
            return connected.containsKey(name) || members.contains(name) || name.equals(self.getName());
        }
    }

    @Override
    public void onStatusMessage(StatusMessage msg) {
        AgentInfo origin = msg.getOriginAgentInfo();
        if (origin == null) {
            return;
        }
        if (msg.getState() != null && msg.getState().isInState(PhaseState.OFF_LINE)) {
            leave(List.of(origin.getName()));
            return;
        }
        synchronized (connected) {
            members.add(origin.getName());
            if (connected.putIfAbsent(origin.getName(), origin) == null) {
                for (AgentPresenceListener l : listeners) {
                    notifier.execute(() -> l.connecting(origin));
                }
            }
            if ((msg.getState() == null || !msg.getState().isInState(PhaseState.INITIALIZING)) && started.add(origin.getName())) {
                connected.put(origin.getName(), origin);
                for (AgentPresenceListener l : listeners) {
                    notifier.execute(() -> l.connected(origin));
                }
            }
        }
    }

    @Override
    public void membersJoined(List<String> names, boolean initial) {
        members.addAll(names);
        members.remove(self.getName());
    }

    @Override
    public void membersLeft(List<String> names) {
        leave(names);
    }

    /** An agent of the transport is suspected to have gone. */
    public void disconnecting(String name) {
        leave(List.of(name));
    }

    public void anormalEvent(Exception ex) {
        log.warn("Abnormal transport event", ex);
    }

    private void leave(Collection<String> names) {
        synchronized (connected) {
            members.removeAll(names);
            List<AgentInfo> gone = new ArrayList<>();
            for (String n : names) {
                AgentInfo a = connected.remove(n);
                if (a != null && started.remove(n)) {
                    gone.add(a);
                }
            }
            if (gone.isEmpty()) {
                return;
            }
            AgentInfo[] arr = gone.toArray(new AgentInfo[0]);
            for (AgentPresenceListener l : listeners) {
                notifier.execute(() -> {
                    for (AgentInfo a : arr) {
                        l.disconnecting(a);
                    }
                    l.disconnected(arr);
                });
            }
        }
    }
}
