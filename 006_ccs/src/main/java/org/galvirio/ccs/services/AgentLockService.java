package org.galvirio.ccs.services;

import java.util.UUID;

import org.galvirio.ccs.Agent;
import org.galvirio.ccs.bus.data.AgentLock;
import org.galvirio.ccs.bus.messages.CommandRequest;
import org.galvirio.ccs.messaging.ConcurrentMessagingUtils;

/**
 * Locks on agents. A user (the one running this process) locks an agent through one of its
 * agents, which then holds the lock; another agent of the same user may attach to the lock and
 * hold it in turn. The locked agent keeps its lock: the calls that name another agent are
 * sent to it as commands, which it answers with the calls that take an owner and a holder.
 */
public class AgentLockService implements AgentService {

    private final Agent agent;
    private AgentLock lock;

    public AgentLockService(Agent agent) {
        this.agent = agent;
    }

    private static String user() {
        return System.getProperty("user.name");
    }

    /** Sends a lock command to the agent; its refusals come back as they were thrown. */
    private Object send(String agentName, String command, Object... args) throws UnauthorizedLockException, UnauthorizedLevelException {
        try {
            return new ConcurrentMessagingUtils(agent.getMessagingAccess()).sendSynchronousCommand(new CommandRequest(agentName, command, args));
        } catch (UnauthorizedLockException | UnauthorizedLevelException x) {
            throw x;
        } catch (Exception x) {
            throw new IllegalStateException(x.getMessage(), x);
        }
    }

    /** Sends a lock command that sets no level. */
    private Object sendLock(String agentName, String command, Object... args) throws UnauthorizedLockException {
        try {
            return send(agentName, command, args);
        } catch (UnauthorizedLevelException x) {
            throw new IllegalStateException(x.getMessage(), x);
        }
    }

    /** Locks the agent for this user, held by this agent. */
    public AgentLock lockAgent(String agentName) throws UnauthorizedLockException {
        return (AgentLock) sendLock(agentName, "lock", user(), agent.getName());
    }

    /** Makes this agent the holder of this user's lock on the agent. */
    public AgentLock attachLock(String agentName) throws UnauthorizedLockException {
        return (AgentLock) sendLock(agentName, "attachLock", user(), agent.getName());
    }

    public void unlockAgent(String agentName) throws UnauthorizedLockException {
        sendLock(agentName, "unlock", user());
    }

    /** Sets the level of this user's lock on the agent. */
    public void setLevelForAgent(String agentName, int level) throws UnauthorizedLockException, UnauthorizedLevelException {
        send(agentName, "setLockLevel", user(), level);
    }

    /** The lock on the agent, or null when it is not locked. */
    public AgentLock getLockForAgent(String agentName) {
        try {
            return (AgentLock) sendLock(agentName, "getLock");
        } catch (UnauthorizedLockException x) {
            throw new IllegalStateException(x.getMessage(), x);
        }
    }

    /** Locks this agent for the owner; refused when it is locked already. */
    public synchronized AgentLock lock(String owner, String holder) throws UnauthorizedLockException {
        if (lock != null) {
            throw new UnauthorizedLockException(agent.getName() + " is already locked by " + lock.getOwner());
        }
        lock = new AgentLock(agent.getName(), owner, holder, UUID.randomUUID().toString(), 0);
        return lock;
    }

    /** Makes another agent of the owner the holder of its lock on this agent. */
    public synchronized AgentLock attachLock(String owner, String holder) throws UnauthorizedLockException {
        check(owner);
        lock = new AgentLock(lock.getAgentName(), owner, holder, lock.getToken(), lock.getLevel());
        return lock;
    }

    public synchronized void unlock(String owner) throws UnauthorizedLockException {
        check(owner);
        lock = null;
    }

    public synchronized void setLevel(String owner, int level) throws UnauthorizedLockException, UnauthorizedLevelException {
        check(owner);
        if (level < 0) {
            throw new UnauthorizedLevelException("No level " + level);
        }
        lock = new AgentLock(lock.getAgentName(), owner, lock.getHolder(), lock.getToken(), level);
    }

    /** The lock on this agent, or null. */
    public synchronized AgentLock getLock() {
        return lock;
    }

    private void check(String owner) throws UnauthorizedLockException {
        if (lock == null) {
            throw new UnauthorizedLockException(agent.getName() + " is not locked");
        }
        if (!lock.getOwner().equals(owner)) {
            throw new UnauthorizedLockException(agent.getName() + " is locked by " + lock.getOwner() + ", not " + owner);
        }
    }
}
