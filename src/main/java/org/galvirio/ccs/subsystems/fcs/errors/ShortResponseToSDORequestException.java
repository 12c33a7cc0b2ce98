package org.galvirio.ccs.subsystems.fcs.errors;

/**
 * An answer to a CANopen SDO request that is too short to hold the value asked for.
 */
public class ShortResponseToSDORequestException extends FcsHardwareException {

    private static final long serialVersionUID = 1L;

    public ShortResponseToSDORequestException(String message) {
        super(message);
    }
}
