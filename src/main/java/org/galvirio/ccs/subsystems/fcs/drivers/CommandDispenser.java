package org.galvirio.ccs.subsystems.fcs.drivers;

import java.util.HashMap;
import java.util.Map;

import org.galvirio.ccs.subsystems.fcs.errors.CanOpenCallTimeoutException;

/**
 * Matches the answers of a CANopen text bridge to the commands sent: a command
 * {@code "rsdo,2a,1004,30"} is known by its token, its first two fields ({@code "rsdo2a"}),
 * under which its answer is kept until it is removed.
 */
public class CommandDispenser {

    /** The answers by token; null while none came. */
    private final Map<String, String> responses = new HashMap<>();

    /** Registers a command; its token is returned. */
    public synchronized String register(String command) {
        if (command == null || command.isEmpty()) {
            throw new IllegalArgumentException("A command can't be null or empty.");
        }
        String[] words = command.split(",");
        String token = words[0] + (words.length > 1 ? words[1] : "");
        responses.put(token, null);
        return token;
    }

    /** Keeps the answer of the command of this token; the token is returned. */
    public synchronized String registerResponse(String token, String response) {
        if (response == null || response.isEmpty()) {
            throw new IllegalArgumentException("A response can't be null or empty.");
        }
        if (!responses.containsKey(token)) {
            throw new IllegalArgumentException("No command was registered with token " + token);
        }
        responses.put(token, response);
        notifyAll();
        return token;
    }

    /** Waits for the answer of the command of this token, at most the timeout (ms). */
    public synchronized String getCommandResponse(String token, long timeout) throws CanOpenCallTimeoutException {
        long end = System.currentTimeMillis() + timeout;
        while (responses.get(token) == null) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                throw new CanOpenCallTimeoutException("No response to the command of token " + token + " after " + timeout + " ms");
            }
            try {
                wait(left);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                throw new CanOpenCallTimeoutException("Interrupted while waiting for the response of token " + token);
            }
        }
        return responses.get(token);
    }

    public synchronized void remove(String token) {
        responses.remove(token);
    }

    public synchronized boolean isTokenUsed(String token) {
        return responses.containsKey(token);
    }
}
