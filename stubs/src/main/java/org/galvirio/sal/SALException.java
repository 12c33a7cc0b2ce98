package org.galvirio.sal;

/** Stand-in for SAL: a failure of the middleware or of a command. */
public class SALException extends Exception {

    public SALException(String message) {
        super(message);
    }

    public SALException(String message, Throwable cause) {
        super(message, cause);
    }
}
