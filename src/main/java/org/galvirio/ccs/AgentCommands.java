package org.galvirio.ccs;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.galvirio.ccs.bus.messages.CommandRequest;
import org.galvirio.ccs.bus.messages.CommandResult;
import org.galvirio.ccs.command.annotations.Command;
import org.galvirio.ccs.messaging.CommandExecutor;
import org.galvirio.ccs.command.LocalCommandSet;

/**
 * Runs the commands sent to an agent. The destination's path after the agent's name names the
 * component (or, when no component has that path, the agent service of that name); the request
 * names one of its commands ({@link org.galvirio.ccs.command.Dictionary#commandOf}; or a command's alias) and
 * gives its arguments, as objects or as text to split and convert. A request that names no
 * component, no command, arguments that don't fit, or a command the agent doesn't take now
 * ({@link Agent#refuseCommand}) is refused with a nack; otherwise it is
 * acknowledged, run on a thread of its own, and answered with what the method returned or
 * threw.
 */
class AgentCommands implements CommandExecutor {

    private final Agent agent;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "command");
        t.setDaemon(true);
        return t;
    });
    private final ThreadLocal<Running> running = new ThreadLocal<>();

    /** A command being run, and whether it was answered yet. */
    private static final class Running {

        final CommandRequest request;
        boolean acked;
        boolean nacked;

        Running(CommandRequest request) {
            this.request = request;
        }
    }

    AgentCommands(Agent agent) {
        this.agent = agent;
    }

    CommandRequest current() {
        Running r = running.get();
        return r == null ? null : r.request;
    }

    void ack(Duration timeout) {
        Running r = running.get();
        if (r != null && !r.acked) {
            r.acked = true;
            agent.ack(r.request, timeout);
        }
    }

    void nack(String reason) {
        Running r = running.get();
        if (r != null && !r.acked && !r.nacked) {
            r.nacked = true;
            agent.nack(r.request, reason);
        }
    }

    @Override
    public void executeCommandRequest(CommandRequest request) {
        String dest = request.getDestination();
        int slash = dest.indexOf('/');
        String path = slash < 0 ? "" : dest.substring(slash + 1);
        Object target = agent.getCommandTarget(path, request.getCommand());
        if (target == null) {
            target = agent.getAgentServices().stream().filter(s -> s instanceof org.galvirio.ccs.services.AgentService
                    && ((org.galvirio.ccs.services.AgentService) s).getAgentServiceName().equals(path)).findFirst().orElse(null);
        }
        if (target == null) {
            agent.nack(request, "No component " + path + " in " + agent.getName());
            return;
        }
        Object[] args;
        Method method;
        try {
            List<String> words = request.isTextual() && request.getArguments().length > 0
                    ? LocalCommandSet.split((String) request.getArguments()[0]) : null;
            method = LocalCommandSet.find(target, request.getCommand(), words == null ? request.getArguments().length : words.size());
            args = LocalCommandSet.convert(method, words == null ? request.getArguments() : words.toArray());
        } catch (IllegalArgumentException x) {
            agent.nack(request, x.getMessage());
            return;
        }
        String refusal = agent.refuseCommand(method);
        if (refusal != null) {
            agent.nack(request, refusal);
            return;
        }
        Command c = org.galvirio.ccs.command.Dictionary.commandOf(method);
        Object t = target;
        pool.execute(() -> run(request, t, method, args, c));
    }

    private void run(CommandRequest request, Object target, Method method, Object[] args, Command c) {
        Running r = new Running(request);
        running.set(r);
        try {
            if (c.autoAck()) {
                ack(c.timeout() > 0 ? Duration.ofMillis(c.timeout()) : null);
            }
            Object result;
            try {
                result = method.invoke(target, args);
            } catch (InvocationTargetException x) {
                result = x.getCause();
            } catch (IllegalAccessException | IllegalArgumentException x) {
                result = x;
            }
            if (r.nacked) {
                return;
            }
            ack(null);
            agent.getMessagingAccess().sendCommandReply(new CommandResult(request, Agent.serializable(result)));
        } finally {
            running.remove();
        }
    }
}
