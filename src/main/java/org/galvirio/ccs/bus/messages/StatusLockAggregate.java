package org.galvirio.ccs.bus.messages;

import org.galvirio.ccs.bus.data.AgentLockInfo;

/** All the locks the lock manager holds, sent to a console, MCM or OCS bridge that connects. */
public class StatusLockAggregate extends StatusMessage<AgentLockInfo[], AgentLockInfo[]> {

    private static final long serialVersionUID = 1L;

    public StatusLockAggregate(AgentLockInfo[] locks) {
        super(AgentLockInfo[].class, locks, locks.length + " locks");
    }

    @Override
    protected AgentLockInfo[] encodeObject(AgentLockInfo[] obj) {
        return obj;
    }
}
