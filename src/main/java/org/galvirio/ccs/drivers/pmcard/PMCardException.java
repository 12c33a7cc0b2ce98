package org.galvirio.ccs.drivers.pmcard;

/**
 * Thrown when trying to initialized or communicate with PMCard
 */
public class PMCardException extends Exception {

    /**
     * Checked exception thrown by TIUCD90xxx when a device operation fails.
     */
    public PMCardException() {
    }

    public PMCardException(String message) {
        super(message);
    }

}
