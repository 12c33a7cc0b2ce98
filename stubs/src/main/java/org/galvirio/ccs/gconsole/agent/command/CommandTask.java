// Stand-in for the graphical console host (not available here): one command on its way.
package org.galvirio.ccs.gconsole.agent.command;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A command sent by the console: its text {@code agent[/path]/command}, its arguments, the
 * properties its sender keeps on it, and its outcome.
 */
public class CommandTask {

    private final String command;
    private final Object[] arguments;
    private final Map<String, Object> properties = new ConcurrentHashMap<>();
    final CompletableFuture<Object> result = new CompletableFuture<>();

    CommandTask(String command, Object[] arguments) {
        this.command = command;
        this.arguments = arguments == null ? new Object[0] : arguments;
    }

    /** The command as sent: {@code agent[/path]/command}. */
    public String getCommand() {
        return command;
    }

    public Object[] getArguments() {
        return arguments;
    }

    /** Keeps a property on this task; returns the task. */
    public CommandTask putProperty(String key, Object value) {
        if (value == null) {
            properties.remove(key);
        } else {
            properties.put(key, value);
        }
        return this;
    }

    public Object getProperty(String key) {
        return properties.get(key);
    }

    /** The outcome: the result, or the failure. */
    public CompletableFuture<Object> getResult() {
        return result;
    }
}
