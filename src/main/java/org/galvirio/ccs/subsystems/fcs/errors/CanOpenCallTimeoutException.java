package org.galvirio.ccs.subsystems.fcs.errors;

/**
 * No answer came to a CANopen command within its timeout.
 */
public class CanOpenCallTimeoutException extends Exception {

    private static final long serialVersionUID = 1L;

    public CanOpenCallTimeoutException(String message) {
        super(message);
    }
}
