package org.galvirio.ccs.bus.messages;

/** Tells the sender of a command that it was refused, and why. */
public class CommandNack extends CommandReply<String> {

    private static final long serialVersionUID = 1L;

    public CommandNack(CommandRequest request, String reason) {
        super(String.class, reason, request);
    }

    public String getReason() {
        return getObject();
    }
}
