package org.galvirio.ccs.messaging;

import org.galvirio.ccs.bus.definition.Bus;
import org.galvirio.ccs.bus.messages.BusMessage;

/**
 * Sees each message of its bus before the listeners do; it may replace the message, or drop
 * it by returning null.
 */
public interface BusMessagePreProcessor {

    Bus getBus();

    BusMessage preProcessMessage(BusMessage message);
}
