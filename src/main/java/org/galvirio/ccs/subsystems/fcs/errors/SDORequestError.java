package org.galvirio.ccs.subsystems.fcs.errors;

/**
 * An SDO request that the CANopen device answered with an abort code.
 */
public class SDORequestError extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public SDORequestError(String message) {
        super(message);
    }
}
