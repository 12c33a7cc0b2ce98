package org.galvirio.ccs.messaging;

import org.galvirio.ccs.bus.messages.CommandAck;
import org.galvirio.ccs.bus.messages.CommandNack;
import org.galvirio.ccs.bus.messages.CommandResult;

/** The sender of a command, told of its replies: an ack then a result, or a nack. */
public interface CommandOriginator {

    void processAck(CommandAck ack);

    void processNack(CommandNack nack);

    void processResult(CommandResult result);
}
