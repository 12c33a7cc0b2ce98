package org.galvirio.ccs.messaging;

import org.galvirio.ccs.bus.messages.CommandRequest;

/** Runs the command requests addressed to its agent. */
public interface CommandExecutor {

    void executeCommandRequest(CommandRequest request);
}
