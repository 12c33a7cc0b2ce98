package org.galvirio.ccs.messaging;

import org.galvirio.ccs.bus.messages.StatusMessage;

/** Receives the messages of the status bus. */
public interface StatusMessageListener extends MessageListener {

    void onStatusMessage(StatusMessage msg);
}
