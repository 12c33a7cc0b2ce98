package org.galvirio.ccs.messaging;

import org.galvirio.ccs.bus.messages.LogMessage;

/** Receives the messages of the log bus. */
public interface LogMessageListener extends MessageListener {

    void onLogMessage(LogMessage msg);
}
