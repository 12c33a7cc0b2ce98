package org.galvirio.ccs.subsystem.mcm.data;

/** A command given in a state that does not take it. */
public class InvalidStateException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public InvalidStateException(String state, String command) {
        super("Command " + command + " is not allowed in state " + state);
    }
}
