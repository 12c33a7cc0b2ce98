// Stand-in for the graphical console host (not available here): told of what became of a command.
package org.galvirio.ccs.gconsole.services.command;

import org.galvirio.ccs.bus.messages.CommandAck;
import org.galvirio.ccs.bus.messages.CommandNack;
import org.galvirio.ccs.gconsole.agent.command.CommandTask;

/** Told, on the Swing thread, of the replies to a command: an ack, then its result or failure; or a nack. */
public interface CommandHandle {

    default void onAck(CommandAck ack, CommandTask task) {
    }

    void onSuccess(Object result, CommandTask task);

    void onNack(CommandNack nack, CommandTask task);

    /** The command failed in the agent, did not answer in time, or could not be sent. */
    void onExecutionFailure(Throwable ex, CommandTask task);
}
