package org.galvirio.ccs.bus;

import java.time.Duration;
import java.util.Arrays;

/**
 * A command of the old bus: sent to a destination ({@code agent[/component]}), naming a
 * command and its arguments. The sender's key and a correlation id tie the replies to it.
 */
public abstract class Command extends BusMessage {

    private static final long serialVersionUID = 1L;

    protected String destination;
    protected int level;
    protected String command;
    protected Duration timeout;
    protected Object[] arguments;
    protected String key;
    protected String correlId;

    protected Command(String destination, int level, String command, Duration timeout, Object[] arguments) {
        this.destination = destination;
        this.level = level;
        this.command = command;
        this.timeout = timeout;
        this.arguments = arguments == null ? new Object[0] : arguments;
    }

    /** Runs the command on the executor of the agent that received it. */
    public abstract Object execute(CommandExecutor executor) throws Exception;

    public String getDestination() {
        return destination;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public int getLevel() {
        return level;
    }

    public String getCommand() {
        return command;
    }

    public Object[] getArguments() {
        return arguments;
    }

    /** How long the sender waits for the reply, or null for its own default. */
    public Duration getTimeout() {
        return timeout;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getCorrelId() {
        return correlId;
    }

    public void setCorrelId(String correlId) {
        this.correlId = correlId;
    }

    @Override
    public String getMessageType() {
        return "org.galvirio.ccs.command";
    }

    @Override
    public PriorityLevel getPriorityLevel() {
        return PriorityLevel.OPERATION;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " " + destination + " " + command + Arrays.toString(arguments);
    }
}
