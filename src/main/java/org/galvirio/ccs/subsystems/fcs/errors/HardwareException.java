package org.galvirio.ccs.subsystems.fcs.errors;

/**
 * A failure of the hardware, as the mid generation's modules declare it.
 */
public class HardwareException extends Exception {

    private static final long serialVersionUID = 1L;

    public HardwareException(String message) {
        super(message);
    }
}
