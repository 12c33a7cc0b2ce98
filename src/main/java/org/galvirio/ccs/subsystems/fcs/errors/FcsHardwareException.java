package org.galvirio.ccs.subsystems.fcs.errors;

/**
 * A failure of the filter changer's hardware: a device that does not answer, answers wrongly or
 * does not do what it was told.
 */
public class FcsHardwareException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public FcsHardwareException(String message) {
        super(message);
    }

    public FcsHardwareException(String message, Throwable cause) {
        super(message, cause);
    }
}
