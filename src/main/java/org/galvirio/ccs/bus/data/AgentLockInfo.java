package org.galvirio.ccs.bus.data;

import java.io.Serializable;
import java.util.Objects;
import java.util.UUID;

/**
 * A lock that the lock manager grants on an agent to a user, as it travels on the status bus:
 * the locked agent, the owner, the token that names the lock, where it stands and the highest
 * level the owner may take on that agent. Its text form is
 * {@code <agent> <owner> [<status> [<maxLevel> [<token>]]]} (a request, level 0, no token by
 * default), as {@link #toString} writes it.
 */
public class AgentLockInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum Status {
        REQUESTED, ACKNOWLEDGED, REJECTED, RELEASED, ATTACH, ACK_LEGACY
    }

    private final String agentName;
    private final String owner;
    private final String token;
    private final Status status;
    private final int maxLevel;

    public AgentLockInfo(String agentName, String owner, String token, Status status, int maxLevel) {
        this.agentName = agentName;
        this.owner = owner;
        this.token = token;
        this.status = status;
        this.maxLevel = maxLevel;
    }

    /** The lock read from its text form. */
    public AgentLockInfo(String text) {
        String[] w = text.trim().split("\\s+");
        if (w.length < 2 || w.length > 5) {
            throw new IllegalArgumentException("A lock is written <agent> <owner> [<status> [<maxLevel> [<token>]]]: " + text);
        }
        agentName = w[0];
        owner = w[1];
        status = w.length > 2 ? Status.valueOf(w[2]) : Status.REQUESTED;
        maxLevel = w.length > 3 ? Integer.parseInt(w[3]) : 0;
        token = w.length > 4 && !w[4].equals("null") ? w[4] : null;
    }

    /** The request sent to the agent for a new lock, under a new token. */
    public static AgentLockInfo createLockRequest(AgentLockInfo lock, int maxLevel) {
        return new AgentLockInfo(lock.agentName, lock.owner, UUID.randomUUID().toString(), Status.REQUESTED, maxLevel);
    }

    /** A request to attach the lock known as {@code known}, for the requester's owner. */
    public static AgentLockInfo createAttachRequest(AgentLockInfo request, AgentLockInfo known) {
        return new AgentLockInfo(request.agentName, request.owner, known.token, Status.ATTACH, known.maxLevel);
    }

    /** A lock granted without the agent's answer, the agent knowing nothing of locks. */
    public static AgentLockInfo createAcknowledgeLegacy(AgentLockInfo lock, int maxLevel) {
        return new AgentLockInfo(lock.agentName, lock.owner, lock.token != null ? lock.token : UUID.randomUUID().toString(),
                Status.ACK_LEGACY, maxLevel);
    }

    /** The lock, sent again to its agent when that agent connects. */
    public static AgentLockInfo createReminder(AgentLockInfo lock) {
        return new AgentLockInfo(lock.agentName, lock.owner, lock.token, lock.status, lock.maxLevel);
    }

    /** The lock, told to a console or another locker. */
    public static AgentLockInfo createInfo(AgentLockInfo lock) {
        return new AgentLockInfo(lock.agentName, lock.owner, lock.token, lock.status, lock.maxLevel);
    }

    public static AgentLockInfo createRelease(String agentName, String owner) {
        return new AgentLockInfo(agentName, owner, null, Status.RELEASED, 0);
    }

    public String getAgentName() {
        return agentName;
    }

    public String getOwner() {
        return owner;
    }

    public String getToken() {
        return token;
    }

    public Status getStatus() {
        return status;
    }

    public int getMaxLevel() {
        return maxLevel;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AgentLockInfo)) {
            return false;
        }
        AgentLockInfo l = (AgentLockInfo) o;
        return Objects.equals(agentName, l.agentName) && Objects.equals(owner, l.owner) && Objects.equals(token, l.token)
                && status == l.status && maxLevel == l.maxLevel;
    }

    @Override
    public int hashCode() {
        return Objects.hash(agentName, owner, token, status, maxLevel);
    }

    @Override
    public String toString() {
        return agentName + " " + owner + " " + status + " " + maxLevel + " " + token;
    }

    /** A lock kept as its text form, as the lock manager persists its locks. */
    public static class AgentLockInfoString implements Serializable {

        private static final long serialVersionUID = 1L;
        private final String text;

        public AgentLockInfoString(AgentLockInfo lock) {
            text = lock.toString();
        }

        /** The lock's text form, as {@link org.galvirio.ccs.utilities.conv.InputConversionEngine} gives it. */
        public AgentLockInfoString(String text) {
            this.text = text;
        }

        public AgentLockInfo getLockInfo() {
            return new AgentLockInfo(text);
        }

        @Override
        public String toString() {
            return text;
        }
    }
}
