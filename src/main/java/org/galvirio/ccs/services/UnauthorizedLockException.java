package org.galvirio.ccs.services;

/** The lock asked for is held by another user, or is not held at all. */
public class UnauthorizedLockException extends Exception {

    private static final long serialVersionUID = 1L;

    public UnauthorizedLockException(String message) {
        super(message);
    }
}
