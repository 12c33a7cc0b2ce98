package org.galvirio.ccs.bus.messages;

/** Sent by each agent at a steady period to say it is alive. */
public class StatusHeartBeat extends StatusMessage<Integer, Integer> {

    private static final long serialVersionUID = 1L;

    /** @param periodMillis the period at which the agent sends its heartbeats */
    public StatusHeartBeat(int periodMillis) {
        super(Integer.class, periodMillis, "heartbeat");
    }

    public int getStatusBroadcastPeriod() {
        return getObject();
    }

    @Override
    protected Integer encodeObject(Integer obj) {
        return obj;
    }
}
