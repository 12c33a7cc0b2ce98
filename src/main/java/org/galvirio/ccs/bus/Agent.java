package org.galvirio.ccs.bus;

/** An agent of the bus as the old bus names it; {@link org.galvirio.ccs.bus.data.AgentInfo} is one. */
public interface Agent {

    String getName();
}
