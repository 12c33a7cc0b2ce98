package org.galvirio.ccs.bus.utils;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.galvirio.ccs.bus.Command;
import org.galvirio.ccs.bus.CommandAck;
import org.galvirio.ccs.bus.CommandListener;
import org.galvirio.ccs.bus.CommandReply;
import org.galvirio.ccs.bus.MessagingFactory;

/**
 * Sends commands on the old bus and waits for their replies: {@link #invoke} returns what the
 * command returned, or throws what it threw.
 */
public class SynchronousCommandAgent implements CommandListener {

    private final MessagingFactory fac;
    private final Map<String, CompletableFuture<CommandReply>> waiting = new ConcurrentHashMap<>();

    public SynchronousCommandAgent(MessagingFactory fac) {
        this.fac = fac;
        fac.addCommandListener(this);
    }

    /**
     * Sends the command and waits at most {@code timeoutMillis} for its reply.
     *
     * @return what the command returned
     * @throws Exception what the command threw, or a {@link TimeoutException}
     */
    public Object invoke(Command cmd, long timeoutMillis) throws Exception {
        if (cmd.getCorrelId() == null) {
            cmd.setCorrelId(java.util.UUID.randomUUID().toString());
        }
        CompletableFuture<CommandReply> f = new CompletableFuture<>();
        waiting.put(cmd.getCorrelId(), f);
        try {
            fac.sendCommand(cmd);
            CommandReply r = f.get(timeoutMillis, TimeUnit.MILLISECONDS);
            if (r.getReply() instanceof Exception) {
                throw (Exception) r.getReply();
            }
            if (r.getReply() instanceof Error) {
                throw new ExecutionException((Error) r.getReply());
            }
            return r.getReply();
        } catch (TimeoutException x) {
            throw new TimeoutException("No reply to " + cmd + " within " + timeoutMillis + " ms");
        } finally {
            waiting.remove(cmd.getCorrelId());
        }
    }

    @Override
    public void onReply(CommandReply reply) {
        CompletableFuture<CommandReply> f = waiting.get(reply.getCorrelId());
        if (f != null) {
            f.complete(reply);
        }
    }

    @Override
    public void onCommand(Command command) {
    }

    @Override
    public void onAck(CommandAck ack) {
    }
}
