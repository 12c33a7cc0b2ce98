package org.galvirio.ccs.bus;

/** The answer to a command: what it returned, or the exception it threw. */
public class CommandReply extends CommandAckOrReply {

    private static final long serialVersionUID = 1L;

    /** Whether the command ran to its end. */
    public enum CommandStatus {
        OK, ERROR
    }

    private final Object reply;
    private final CommandStatus status;

    public CommandReply(Object reply, CommandStatus status) {
        this.reply = reply;
        this.status = status;
    }

    /** A reply of what the command returned, or of the exception it threw. */
    public CommandReply(Object reply) {
        this(reply, reply instanceof Throwable ? CommandStatus.ERROR : CommandStatus.OK);
    }

    public Object getReply() {
        return reply;
    }

    public CommandStatus getStatus() {
        return status;
    }

    @Override
    public String getMessageType() {
        return "org.galvirio.ccs.commandreply";
    }

    @Override
    public String toString() {
        return "CommandReply " + correlId + " " + status + " " + reply;
    }
}
