package org.galvirio.ccs.messaging;

import org.galvirio.ccs.bus.messages.CommandMessage;

/** Receives the messages of the command bus. */
public interface CommandMessageListener extends MessageListener {

    void onCommandMessage(CommandMessage msg);
}
