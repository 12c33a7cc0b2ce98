package org.galvirio.ccs.subsystem.power.data;

/**
 * A power supply could not be read or set.
 */
public class PowerException extends Exception {

    private static final long serialVersionUID = 1L;

    public PowerException(String message) {
        super(message);
    }

    public PowerException(Exception cause) {
        super(cause.getMessage(), cause);
    }
}
