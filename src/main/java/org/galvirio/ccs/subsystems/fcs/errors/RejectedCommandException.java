package org.galvirio.ccs.subsystems.fcs.errors;

/**
 * A command refused before anything moved: its preconditions are not met.
 */
public class RejectedCommandException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public RejectedCommandException(String message) {
        super(message);
    }
}
