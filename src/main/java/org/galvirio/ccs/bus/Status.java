package org.galvirio.ccs.bus;

import org.galvirio.ccs.bus.data.AgentInfo;

/**
 * A status message of the old bus. The sender's name, the time, its state and a summary are
 * set when it is sent; subclasses add their own data.
 */
public class Status extends BusMessage {

    private static final long serialVersionUID = 1L;

    protected String state;
    protected String summary;

    public Status() {
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    /** The agent that sent the status, or null before it is sent. */
    public Agent getAgent() {
        return origin == null ? null : new AgentInfo(origin, AgentInfo.AgentType.WORKER);
    }

    @Override
    public String getMessageType() {
        return "org.galvirio.ccs.status";
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + origin + ") @" + timeStamp + " : [" + state + "] " + summary;
    }
}
