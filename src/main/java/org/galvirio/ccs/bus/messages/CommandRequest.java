package org.galvirio.ccs.bus.messages;

import java.io.Serializable;
import java.util.Arrays;
import java.util.UUID;

/**
 * A command sent to {@code agent[/component/...]}. It is either one line of text, the
 * command's name followed by its arguments as the user types them, or a name with arguments
 * given as objects.
 */
public class CommandRequest extends CommandMessage<String, String> {

    private static final long serialVersionUID = 1L;
    private final String command;
    private final Object[] arguments;
    private final boolean textual;
    private int level;

    /** A command written as one line of text: its name, then its arguments. */
    public CommandRequest(String destination, String commandLine) {
        super(String.class, commandLine, commandLine, destination, UUID.randomUUID());
        String line = commandLine.trim();
        int sp = line.indexOf(' ');
        this.command = sp < 0 ? line : line.substring(0, sp);
        this.arguments = sp < 0 ? new Object[0] : new Object[]{line.substring(sp + 1).trim()};
        this.textual = true;
    }

    /** A command given by name, with its arguments as objects. */
    public CommandRequest(String destination, String command, Object... arguments) {
        super(String.class, command, command, destination, UUID.randomUUID());
        this.command = command;
        this.arguments = arguments == null ? new Object[0] : arguments;
        this.textual = false;
    }

    @Override
    protected String encodeObject(String obj) {
        return toString();
    }

    /** The command's name. */
    public String getCommand() {
        return command;
    }

    /**
     * The arguments: the objects given, or, for a command written as text, one String holding
     * the rest of the line (nothing when the line holds only the name).
     */
    public Object[] getArguments() {
        return arguments;
    }

    /** Whether the arguments are text still to be split and converted. */
    public boolean isTextual() {
        return textual;
    }

    /** The access level the command is sent with. */
    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    @Override
    public String toString() {
        return getDestination() + " " + command + (textual ? (arguments.length == 0 ? "" : " " + arguments[0]) : " " + Arrays.deepToString(arguments));
    }

    /** The command itself, its name and arguments: the request. */
    public CommandRequest getBasicCommand() {
        return this;
    }

    /** The request itself: a command's context, as the running thread has it, gives its request. */
    public CommandRequest getCommandRequest() {
        return this;
    }
}
