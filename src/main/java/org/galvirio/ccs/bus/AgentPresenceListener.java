package org.galvirio.ccs.bus;

/** Told when an agent appears on the old bus and when it leaves it. */
public interface AgentPresenceListener {

    void connecting(Agent agent);

    void disconnecting(Agent agent);
}
