package org.galvirio.ccs.utilities.beanutils;

/**
 * An unchecked exception that carries a checked one across code that may not throw it.
 */
public class WrappedException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public WrappedException(Throwable cause) {
        super(cause);
    }

    public WrappedException(String message, Throwable cause) {
        super(message, cause);
    }
}
