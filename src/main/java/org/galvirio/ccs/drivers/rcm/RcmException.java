package org.galvirio.ccs.drivers.rcm;

/**
 * An error talking to an RCM board.
 */
public class RcmException extends Exception {

    private static final long serialVersionUID = 1L;

    public RcmException(String message) {
        super(message);
    }
}
