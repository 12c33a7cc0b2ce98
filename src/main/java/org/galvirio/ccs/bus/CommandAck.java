package org.galvirio.ccs.bus;

/** Tells the sender of a command that it was accepted and is being run. */
public class CommandAck extends CommandAckOrReply {

    private static final long serialVersionUID = 1L;

    @Override
    public String getMessageType() {
        return "org.galvirio.ccs.commandack";
    }

    @Override
    public String toString() {
        return "CommandAck " + correlId;
    }
}
