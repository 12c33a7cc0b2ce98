/*
 * Wraps a MonitorState in a bus Status: the constructor stores it, getMonitorState returns it, and
 * toString appends it after the inherited status fields.
 */
package org.galvirio.ccs.subsystem.monitor.status;

import org.galvirio.ccs.bus.Status;
import org.galvirio.ccs.subsystem.monitor.data.MonitorState;

public class MonitorStateStatus extends Status {

    private static final long serialVersionUID = 7305039076717068776L;
    
    private MonitorState monState;

    public MonitorStateStatus(MonitorState activeState) {
        this.monState = activeState;
    }
    
    public MonitorState getMonitorState() {
        return monState;
    }
    
    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder("MonitorStateStatus(");
        // origin, timeStamp, state and summary are inherited from Status, giving text like
        // MonitorStateStatus(origin) @time : [state] summary (monState).
        builder.append(origin).append(") @").append(timeStamp);
        builder.append(" : [").append(state).append("] ").append(summary);
        builder.append(" (").append(monState).append(")");
        return builder.toString();
    }
    
}
