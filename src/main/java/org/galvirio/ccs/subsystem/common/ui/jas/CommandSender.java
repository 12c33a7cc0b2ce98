/*
 * Sends commands to one destination and passes their outcomes to registered listeners. Each send
 * joins the destination, optional path and command name into one slash-separated string, runs it
 * through the console sender with one shared CommandHandler, and tags the task with a "reply"
 * flag. When a task ends, the handler splits that string back apart via getCommandStruct and
 * notifies every registered ReplyHandler: replies only when the flag was set, rejections and
 * failures always.
 */
package org.galvirio.ccs.subsystem.common.ui.jas;

import java.time.Duration;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.galvirio.ccs.bus.messages.CommandNack;
import org.galvirio.ccs.gconsole.agent.command.CommandTask;
import org.galvirio.ccs.gconsole.services.command.CommandService;
import org.galvirio.ccs.gconsole.services.command.DefaultCommandHandle;

public class CommandSender {

    private final String dest;

    /**
     * Only the reply callback must be implemented; the reject and error callbacks do nothing by
     * default.
     */
    public static interface ReplyHandler {

        void onCommandReply(Object reply, String path, String command, Object[] args);

        default void onCommandReject(String path, String command, Object[] args) {
        }

        default void onCommandError(String path, String command, Object[] args) {
        }
    }

    static class CommandStruct {

        String path;
        String command;
        Object[] args;
        boolean reply;

        CommandStruct(String path, String command, Object[] args, boolean reply) {
            this.path = path;
            this.command = command;
            this.args = args;
            this.reply = reply;
        }
    }

    /**
     * One instance serves every send from this object, so it tells commands apart only by the task
     * it is given.
     */
    public class CommandHandler extends DefaultCommandHandle {

        public void onSuccess(Object reply, CommandTask task) {
            CommandStruct cst = getCommandStruct(task);
            // A successful reply is dropped unless the command was sent with reply set to true.
            if (cst.reply) {
                // Looping over a snapshot lets a handler add or remove handlers during the
                // callback without disturbing the loop.
                for (ReplyHandler handler : handlers.toArray(new ReplyHandler[0])) {
                    handler.onCommandReply(reply, cst.path, cst.command, cst.args);
                }
            }
        }

        @Override
        public void onNack(CommandNack nack, CommandTask task) {
            CommandStruct cst = getCommandStruct(task);
            for (ReplyHandler handler : handlers.toArray(new ReplyHandler[0])) {
                handler.onCommandReject(cst.path, cst.command, cst.args);
            }
            super.onNack(nack, task);
        }

        @Override
        public void onExecutionFailure(Throwable ex, CommandTask task) {
            CommandStruct cst = getCommandStruct(task);
            for (ReplyHandler handler : handlers.toArray(new ReplyHandler[0])) {
                handler.onCommandError(cst.path, cst.command, cst.args);
            }
            super.onExecutionFailure(ex, task);
        }

    }

    private final org.galvirio.ccs.gconsole.agent.command.CommandSender sender = CommandService.getService().getSender();
    private final CommandHandler cmndHandler = new CommandHandler();
    /**
     * A set, so adding the same handler twice stores it once; the synchronized wrapper makes add,
     * remove and the snapshots taken in CommandHandler exclusive of one another.
     */
    private final Set<ReplyHandler> handlers = Collections.synchronizedSet(new HashSet<>());
    /**
     * Timeout in milliseconds for the overloads that take none; changing it affects only later
     * sends.
     */
    private int defTimeout = 5000;

    public CommandSender(String dest) {
        this(dest, null);
    }

    public CommandSender(String dest, ReplyHandler handler) {
        this.dest = dest;
        if (handler != null) {
            handlers.add(handler);
        }
    }

    public void sendCommand(String path, String cmnd, Object... args) {
        sendCommand(false, defTimeout, path, cmnd, args);
    }

    public void sendCommand(int timeout, String path, String cmnd, Object... args) {
        sendCommand(false, timeout, path, cmnd, args);
    }

    public void sendCommand(boolean reply, String path, String cmnd, Object... args) {
        sendCommand(reply, defTimeout, path, cmnd, args);
    }

    public void sendCommand(boolean reply, int timeout, String path, String cmnd, Object... args) {
        // For example dest "agent", path "sub" and command "cmd" give "agent/sub/cmd"; a null path
        // gives "agent/cmd".
        String cmd = dest + (path == null ? "" : "/" + path) + "/" + cmnd;
        // The flag is stored under "reply" because getCommandStruct reads it back by that name.
        sender.execute(cmndHandler, Duration.ofMillis(timeout), cmd, args).putProperty("reply", reply);
    }

    public void setTimeout(int timeout) {
        defTimeout = timeout;
    }

    public void addHandler(ReplyHandler handler) {
        handlers.add(handler);
    }

    public void removeHandler(ReplyHandler handler) {
        handlers.remove(handler);
    }

    public String getAgent() {
        return dest;
    }

    // Splits "dest[/path]/command" back into its parts
    private static CommandStruct getCommandStruct(CommandTask task) {
        String command = task.getCommand();
        int first = command.indexOf('/');
        int last = command.lastIndexOf('/');
        // For "agent/sub/cmd", first is 5 and last is 9, so path is "sub" and command is "cmd";
        // "agent/cmd" has one slash, so path is null.
        String path = first == last ? null : command.substring(first + 1, last);
        String cmnd = command.substring(last + 1);
        return new CommandStruct(path, cmnd, task.getArguments(), (Boolean) task.getProperty("reply"));
    }

}
