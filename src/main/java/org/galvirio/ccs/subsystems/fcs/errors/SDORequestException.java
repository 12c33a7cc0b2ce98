package org.galvirio.ccs.subsystems.fcs.errors;

/**
 * A CANopen SDO request that the device refused or did not answer.
 */
public class SDORequestException extends FcsHardwareException {

    private static final long serialVersionUID = 1L;

    public SDORequestException(String message) {
        super(message);
    }
}
