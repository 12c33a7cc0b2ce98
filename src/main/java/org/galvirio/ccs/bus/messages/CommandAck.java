package org.galvirio.ccs.bus.messages;

import java.time.Duration;

/** Tells the sender of a command that it was accepted and is running. */
public class CommandAck extends CommandReply<Duration> {

    private static final long serialVersionUID = 1L;

    public CommandAck(CommandRequest request) {
        this(request, null);
    }

    /** @param timeout how long the command may take, or null for the sender's default */
    public CommandAck(CommandRequest request, Duration timeout) {
        super(Duration.class, timeout, request);
    }

    public Duration getTimeout() {
        return getObject();
    }
}
