package org.galvirio.ccs.bus.messages;

import java.io.Serializable;
import java.util.UUID;

/**
 * A message of the command bus, sent to one destination ({@code agent[/component]}) and tied
 * to its request by a correlation id.
 */
public abstract class CommandMessage<T extends Serializable, E> extends BusMessage<T, E> {

    private static final long serialVersionUID = 1L;
    private final String destination;
    private final UUID correlationId;

    protected CommandMessage(Class<T> cls, T object, String summary, String destination, UUID correlationId) {
        super(cls, object, summary);
        this.destination = destination;
        this.correlationId = correlationId;
    }

    public String getDestination() {
        return destination;
    }

    public UUID getCorrelationId() {
        return correlationId;
    }
}
