package org.galvirio.ccs.bus.messages;

import java.io.Serializable;

/** A message that answers a {@link CommandRequest}; it goes back to the request's origin. */
public abstract class CommandReply<T extends Serializable> extends CommandMessage<T, String> {

    private static final long serialVersionUID = 1L;
    private final CommandRequest request;

    protected CommandReply(Class<T> cls, T object, CommandRequest request) {
        super(cls, object, String.valueOf(object), request.getOriginAgentInfo().getName(), request.getCorrelationId());
        this.request = request;
    }

    /** The request this message answers. */
    public CommandRequest getCommand() {
        return request;
    }

    @Override
    protected String encodeObject(T obj) {
        return String.valueOf(obj);
    }
}
