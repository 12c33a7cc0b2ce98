package org.galvirio.ccs.messaging;

import org.galvirio.ccs.bus.data.AgentInfo;

/**
 * Callbacks for agents joining or leaving the bus; each receives the agent's info.
 */
public interface AgentPresenceListener {

    /**
     * Called whenever an agent link to the bus is connecting.
     * @param agent the agent info
     */
    public void connecting( AgentInfo agent );

    /**
     * Called whenever an agent link to the bus is disconnecting.
     * @param agent the agent info
     */
    public void disconnecting( AgentInfo agent );

}
