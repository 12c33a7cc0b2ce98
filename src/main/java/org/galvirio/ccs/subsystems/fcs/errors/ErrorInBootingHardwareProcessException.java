package org.galvirio.ccs.subsystems.fcs.errors;

/**
 * The boot messages of the CANopen nodes were not all received or could not be read.
 */
public class ErrorInBootingHardwareProcessException extends Exception {

    private static final long serialVersionUID = 1L;

    public ErrorInBootingHardwareProcessException(String message) {
        super(message);
    }
}
