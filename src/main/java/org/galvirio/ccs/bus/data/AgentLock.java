package org.galvirio.ccs.bus.data;

import java.io.Serializable;

/**
 * A lock on an agent: the user who owns it, the agent that holds it for that user, the
 * level it grants and the token that names it.
 */
public class AgentLock implements Serializable {

    private static final long serialVersionUID = 1L;
    private final String agentName;
    private final String owner;
    private final String holder;
    private final String token;
    private final int level;

    public AgentLock(String agentName, String owner, String holder, String token, int level) {
        this.agentName = agentName;
        this.owner = owner;
        this.holder = holder;
        this.token = token;
        this.level = level;
    }

    /** The locked agent. */
    public String getAgentName() {
        return agentName;
    }

    /** The user who owns the lock. */
    public String getOwner() {
        return owner;
    }

    /** The agent holding the lock for its owner. */
    public String getHolder() {
        return holder;
    }

    public String getToken() {
        return token;
    }

    public int getLevel() {
        return level;
    }

    @Override
    public String toString() {
        return agentName + " locked by " + owner + " through " + holder + " at level " + level + " (" + token + ")";
    }
}
