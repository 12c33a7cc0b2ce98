// Stand-in for the graphical console host (not available here): sends the console's commands to agents.
package org.galvirio.ccs.gconsole.agent.command;

import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.galvirio.ccs.bus.MessagingFactory;
import org.galvirio.ccs.bus.ModuleInvokerCommand;
import org.galvirio.ccs.bus.messages.CommandAck;
import org.galvirio.ccs.bus.messages.CommandNack;
import org.galvirio.ccs.bus.messages.CommandRequest;
import org.galvirio.ccs.bus.messages.CommandResult;
import org.galvirio.ccs.bus.utils.SynchronousCommandAgent;
import org.galvirio.ccs.gconsole.services.command.CommandHandle;
import org.galvirio.ccs.gconsole.util.ThreadUtil;
import org.galvirio.ccs.messaging.AgentMessagingLayer;
import org.galvirio.ccs.messaging.CommandOriginator;

/**
 * Sends commands from the console's agent over the bus and reports their replies to a handle,
 * on the Swing thread. A command is {@code agent[/path]/name} with its arguments as objects.
 */
public class CommandSender {

    private final AgentMessagingLayer messaging;
    private final SynchronousCommandAgent oldBus;

    public CommandSender(AgentMessagingLayer messaging) {
        this.messaging = messaging;
        this.oldBus = null;
    }

    /** Sends on the old bus instead, which over JMS reaches the agents of the other programs too. */
    public CommandSender(MessagingFactory oldBus) {
        this.messaging = null;
        this.oldBus = new SynchronousCommandAgent(oldBus);
    }

    /**
     * Sends the command; the handle hears of an ack, then of the result or the failure, or of a
     * nack; of a time-out if no result comes within the timeout.
     */
    public CommandTask execute(CommandHandle handle, Duration timeout, String command, Object... args) {
        CommandTask task = new CommandTask(command, args);
        int slash = command.lastIndexOf('/');
        if (slash <= 0) {
            fail(handle, task, new IllegalArgumentException("No agent in command " + command));
            return task;
        }
        return send(handle, timeout, task, new CommandRequest(command.substring(0, slash), command.substring(slash + 1), task.getArguments()));
    }

    /**
     * Sends a command written as text, {@code name args...}, to the target {@code agent[/path]};
     * the agent splits and converts the arguments as its typed console does.
     */
    public CommandTask executeLine(CommandHandle handle, Duration timeout, String target, String commandLine) {
        String line = commandLine.trim();
        int sp = line.indexOf(' ');
        CommandTask task = new CommandTask(target + "/" + (sp < 0 ? line : line.substring(0, sp)),
                sp < 0 ? new Object[0] : new Object[]{line.substring(sp + 1).trim()});
        return send(handle, timeout, task, new CommandRequest(target, line));
    }

    private CommandTask send(CommandHandle handle, Duration timeout, CommandTask task, CommandRequest request) {
        String command = task.getCommand();
        task.result.orTimeout(timeout.toMillis(), TimeUnit.MILLISECONDS).whenComplete((r, x) -> {
            if (x instanceof TimeoutException) {
                fail(handle, task, new TimeoutException("No reply to " + command + " within " + timeout));
            }
        });
        if (oldBus != null) {
            CompletableFuture.runAsync(() -> {
                try {
                    Object r = oldBus.invoke(new ModuleInvokerCommand(request.getDestination(), request.getCommand(), request.getArguments()), timeout.toMillis());
                    if (task.result.complete(r)) {
                        ThreadUtil.invokeLater(() -> handle.onSuccess(r, task));
                    }
                } catch (Exception x) {
                    if (task.result.completeExceptionally(x)) {
                        ThreadUtil.invokeLater(() -> handle.onExecutionFailure(x, task));
                    }
                }
            });
            return task;
        }
        try {
            messaging.sendCommandRequest(request, new CommandOriginator() {
                @Override
                public void processAck(CommandAck ack) {
                    ThreadUtil.invokeLater(() -> handle.onAck(ack, task));
                }

                @Override
                public void processNack(CommandNack nack) {
                    if (task.result.completeExceptionally(new IllegalStateException(nack.getReason()))) {
                        ThreadUtil.invokeLater(() -> handle.onNack(nack, task));
                    }
                }

                @Override
                public void processResult(CommandResult result) {
                    if (result.isError()) {
                        if (task.result.completeExceptionally((Throwable) result.getResult())) {
                            ThreadUtil.invokeLater(() -> handle.onExecutionFailure((Throwable) result.getResult(), task));
                        }
                    } else if (task.result.complete(result.getResult())) {
                        ThreadUtil.invokeLater(() -> handle.onSuccess(result.getResult(), task));
                    }
                }
            });
        } catch (RuntimeException x) {
            fail(handle, task, x);
        }
        return task;
    }

    private static void fail(CommandHandle handle, CommandTask task, Throwable x) {
        task.result.completeExceptionally(x);
        ThreadUtil.invokeLater(() -> handle.onExecutionFailure(x, task));
    }
}
