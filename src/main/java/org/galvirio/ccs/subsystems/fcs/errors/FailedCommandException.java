package org.galvirio.ccs.subsystems.fcs.errors;

/**
 * A command that ran but did not reach its goal.
 */
public class FailedCommandException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public FailedCommandException(String message) {
        super(message);
    }
}
