package org.galvirio.ccs.bus.messages;

import java.io.Serializable;

/**
 * The outcome of a command: the value it returned, or the exception it threw (then
 * {@link #isError()} is true).
 */
public class CommandResult extends CommandReply<Serializable> {

    private static final long serialVersionUID = 1L;

    public CommandResult(CommandRequest request, Serializable result) {
        super(Serializable.class, result, request);
    }

    public Object getResult() {
        return getObject();
    }

    public boolean isError() {
        return getObject() instanceof Throwable;
    }
}
