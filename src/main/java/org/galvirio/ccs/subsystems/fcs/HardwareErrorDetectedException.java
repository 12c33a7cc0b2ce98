package org.galvirio.ccs.subsystems.fcs;

/**
 * Thrown when a hardware error is detected.
 */
public class HardwareErrorDetectedException extends Exception {

    /**
     * Checked exception, so callers must catch or declare it; the message carries all detail.
     */
    public HardwareErrorDetectedException(String message) {
        super(message);
    }
}
