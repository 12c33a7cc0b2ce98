package org.galvirio.ccs.bus;

/**
 * A command that the agent it was sent to refused to run (a nack): no such component or
 * command, arguments that don't fit, or a command its state doesn't take now (a configuration
 * change outside engineering mode).
 */
public class CommandRejectedException extends BadCommandException {

    private static final long serialVersionUID = 1L;

    public CommandRejectedException(String message) {
        super(message);
    }
}
