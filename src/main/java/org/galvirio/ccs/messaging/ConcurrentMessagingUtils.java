package org.galvirio.ccs.messaging;

import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

import org.galvirio.ccs.bus.messages.CommandAck;
import org.galvirio.ccs.bus.messages.CommandNack;
import org.galvirio.ccs.bus.messages.CommandRequest;
import org.galvirio.ccs.bus.messages.CommandResult;

/**
 * Sends commands from an agent and waits for their outcome: the result, or an exception when
 * the command was refused (nack), failed or did not answer in time.
 */
public class ConcurrentMessagingUtils {

    /** How long a command may take when neither the caller nor its ack says. */
    public static final Duration DEFAULT_TIMEOUT = Duration.ofSeconds(10);
    private final AgentMessagingLayer messagingAccess;

    public ConcurrentMessagingUtils(AgentMessagingLayer messagingAccess) {
        this.messagingAccess = messagingAccess;
    }

    /** The exception a refused command gives. */
    public static class CommandRefusedException extends Exception {

        private static final long serialVersionUID = 1L;

        public CommandRefusedException(String reason) {
            super(reason);
        }
    }

    /** Sends the command; the future completes with its result or its failure. */
    public Future<Object> sendAsynchronousCommand(CommandRequest request) {
        return send(request, new AtomicReference<>());
    }

    /** As above; the timeout the ack gives is kept in {@code ackTimeout}. */
    private Future<Object> send(CommandRequest request, AtomicReference<Duration> ackTimeout) {
        CompletableFuture<Object> f = new CompletableFuture<>();
        messagingAccess.sendCommandRequest(request, new CommandOriginator() {
            @Override
            public void processAck(CommandAck ack) {
                ackTimeout.compareAndSet(null, ack.getTimeout());
            }

            @Override
            public void processNack(CommandNack nack) {
                f.completeExceptionally(new CommandRefusedException(nack.getReason()));
            }

            @Override
            public void processResult(CommandResult result) {
                if (result.isError()) {
                    f.completeExceptionally((Throwable) result.getResult());
                } else {
                    f.complete(result.getResult());
                }
            }
        });
        return f;
    }

    /** Waits the default time, or the longer time the command's ack gives. */
    public Object sendSynchronousCommand(CommandRequest request) throws Exception {
        AtomicReference<Duration> ackTimeout = new AtomicReference<>();
        Future<Object> f = send(request, ackTimeout);
        try {
            return waitFor(f, request, DEFAULT_TIMEOUT);
        } catch (TimeoutException x) {
            Duration t = ackTimeout.get();
            if (t == null || t.compareTo(DEFAULT_TIMEOUT) <= 0) {
                throw x;
            }
            return waitFor(f, request, t.minus(DEFAULT_TIMEOUT));
        }
    }

    public Object sendSynchronousCommand(CommandRequest request, long timeoutMillis) throws Exception {
        return sendSynchronousCommand(request, Duration.ofMillis(timeoutMillis));
    }

    /**
     * Sends the command and waits for its result, at most the given time.
     *
     * @throws CommandRefusedException when the command was refused
     * @throws TimeoutException when no result came in time
     * @throws Exception what the command threw
     */
    public Object sendSynchronousCommand(CommandRequest request, Duration timeout) throws Exception {
        return waitFor(sendAsynchronousCommand(request), request, timeout);
    }

    private static Object waitFor(Future<Object> f, CommandRequest request, Duration timeout) throws Exception {
        try {
            return f.get(timeout.toMillis(), TimeUnit.MILLISECONDS);
        } catch (ExecutionException x) {
            Throwable t = x.getCause();
            throw t instanceof Exception ? (Exception) t : x;
        } catch (TimeoutException x) {
            throw new TimeoutException("No reply from " + request.getDestination() + " to " + request.getCommand() + " within " + timeout);
        }
    }
}
