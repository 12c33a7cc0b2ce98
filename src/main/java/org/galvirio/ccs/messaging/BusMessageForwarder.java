package org.galvirio.ccs.messaging;

import org.galvirio.ccs.bus.messages.BusMessage;

/** Hands the messages of a bus on to a listener. */
public interface BusMessageForwarder<T extends BusMessage> {

    void update(T message);
}
