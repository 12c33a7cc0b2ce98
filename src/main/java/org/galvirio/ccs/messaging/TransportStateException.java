package org.galvirio.ccs.messaging;

/** The transport is in no state to do what was asked. */
public class TransportStateException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public TransportStateException() {
    }

    public TransportStateException(String message) {
        super(message);
    }

    public TransportStateException(Throwable cause) {
        super(cause);
    }
}
