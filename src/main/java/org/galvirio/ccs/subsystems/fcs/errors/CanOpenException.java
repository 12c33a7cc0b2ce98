package org.galvirio.ccs.subsystems.fcs.errors;

/**
 * A failure of a CANopen exchange.
 */
public class CanOpenException extends FcsHardwareException {

    private static final long serialVersionUID = 1L;

    public CanOpenException(String message) {
        super(message);
    }
}
