package org.galvirio.ccs.bus;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.galvirio.ccs.utilities.logging.Logger;

/**
 * Keeps the agents present on the old bus from the statuses they send, and tells its
 * listeners when one comes or goes.
 */
public abstract class AgentPresenceManager implements StatusListener {

    protected final Logger log = Logger.getLogger("org.galvirio.ccs.bus.presence");
    /** What each agent's first heartbeat told of it, by agent name. */
    protected final Map<String, Serializable> distInfoMap = new ConcurrentHashMap<>();
    protected final List<AgentPresenceListener> listAPL = new CopyOnWriteArrayList<>();
    protected final String system;

    protected AgentPresenceManager(String system) {
        this.system = system;
    }

    /** The agents present, as seen by the given application layer. */
    public abstract List<Agent> listAgent(int applayer);

    public abstract List<Agent> listAgents(int applayer);

    public abstract void connecting(Agent agent);

    public abstract void disconnecting(Agent agent);

    public abstract void addAgentPresenceListener(AgentPresenceListener l);

    public abstract void removeAgentPresenceListener(AgentPresenceListener l);

    /** What the agent told of itself in its heartbeat, or null. */
    public Serializable getDistributionInfo(String agentName) {
        return distInfoMap.get(agentName);
    }
}
