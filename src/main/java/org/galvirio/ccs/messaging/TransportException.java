package org.galvirio.ccs.messaging;

/** No transport can be had for the protocol asked for. */
public class TransportException extends Exception {

    private static final long serialVersionUID = 1L;

    public TransportException(String message) {
        super(message);
    }
}
