package org.galvirio.ccs.services;

/** The level asked for cannot be granted. */
public class UnauthorizedLevelException extends Exception {

    private static final long serialVersionUID = 1L;

    public UnauthorizedLevelException(String message) {
        super(message);
    }
}
