package org.galvirio.ccs.bus.messages;

import org.galvirio.ccs.bus.data.AgentLockInfo;

/** A lock on an agent, as the lock manager, the locked agent or a locker tells of it. */
public class StatusLock extends StatusMessage<AgentLockInfo, AgentLockInfo> {

    private static final long serialVersionUID = 1L;

    public StatusLock(AgentLockInfo lock) {
        super(AgentLockInfo.class, lock, "lock " + lock.getStatus() + " " + lock.getAgentName());
    }

    @Override
    protected AgentLockInfo encodeObject(AgentLockInfo obj) {
        return obj;
    }
}
