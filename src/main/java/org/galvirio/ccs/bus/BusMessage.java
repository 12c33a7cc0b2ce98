package org.galvirio.ccs.bus;

/**
 * A message of the old bus: a command, a reply, a status or a log event, stamped with the
 * agent that sent it and when.
 */
public abstract class BusMessage implements BusPayload {

    private static final long serialVersionUID = 1L;

    protected String origin;
    protected long timeStamp = System.currentTimeMillis();

    public String getOrigin() {
        return origin;
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    /** The kind of message, as transports label it. */
    public String getMessageType() {
        return "org.galvirio.ccs." + getClass().getSimpleName().toLowerCase();
    }

    public PriorityLevel getPriorityLevel() {
        return PriorityLevel.INFO;
    }
}
