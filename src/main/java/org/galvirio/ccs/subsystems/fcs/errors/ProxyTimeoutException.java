package org.galvirio.ccs.subsystems.fcs.errors;

import java.net.SocketTimeoutException;

/**
 * The client of the TCP proxy did not answer within the timeout.
 */
public class ProxyTimeoutException extends Exception {

    private static final long serialVersionUID = 1L;

    public ProxyTimeoutException(SocketTimeoutException cause, int timeout) {
        super("No answer from the proxy's client within " + timeout + " ms", cause);
    }
}
