package org.galvirio.sal;

import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Stand-in for SAL: the answers of a CSC to one command, first its acknowledgement (with the
 * time the command is expected to take), then its completion.
 */
public class SALCommandResponse {

    public static final int CMD_COMPLETE = 303;
    public static final int CMD_FAILED = -302;

    /** The CSC refused or failed the command. */
    public static class CommandFailedException extends SALException {

        private final int errorCode;
        private final int ack;

        public CommandFailedException(String message, int errorCode, int ack) {
            super(message);
            this.errorCode = errorCode;
            this.ack = ack;
        }

        public int getErrorCode() {
            return errorCode;
        }

        public int getAck() {
            return ack;
        }
    }

    private final CompletableFuture<Duration> ack = new CompletableFuture<>();
    private final CompletableFuture<Integer> completion = new CompletableFuture<>();

    /** Called by the CSC: the command is taken and should take the given time. */
    public void acknowledge(Duration expected) {
        ack.complete(expected);
    }

    /** Called by the CSC: the command is done. */
    public void complete() {
        ack.complete(Duration.ZERO);
        completion.complete(CMD_COMPLETE);
    }

    /** Called by the CSC: the command failed. */
    public void fail(int errorCode, String message) {
        CommandFailedException x = new CommandFailedException(message, errorCode, CMD_FAILED);
        ack.completeExceptionally(x);
        completion.completeExceptionally(x);
    }

    public Duration waitForAck(Duration timeout) throws SALException, TimeoutException {
        return await(ack, timeout);
    }

    /** The final acknowledgement code of the command. */
    public int waitForCompletion(Duration timeout) throws SALException, TimeoutException {
        return await(completion, timeout);
    }

    private static <T> T await(CompletableFuture<T> f, Duration timeout) throws SALException, TimeoutException {
        try {
            return f.get(timeout.toMillis(), TimeUnit.MILLISECONDS);
        } catch (ExecutionException x) {
            throw (SALException) x.getCause();
        } catch (InterruptedException x) {
            Thread.currentThread().interrupt();
            throw new SALException("Interrupted while waiting for a command answer", x);
        }
    }
}
