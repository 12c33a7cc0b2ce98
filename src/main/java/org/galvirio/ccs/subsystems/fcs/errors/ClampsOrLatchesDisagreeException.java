package org.galvirio.ccs.subsystems.fcs.errors;

/**
 * Two clamps or latches that should be in the same state are not.
 */
public class ClampsOrLatchesDisagreeException extends FcsHardwareException {

    private static final long serialVersionUID = 1L;

    public ClampsOrLatchesDisagreeException(String message) {
        super(message);
    }
}
