package org.galvirio.ccs.drivers.commons;

/**
 * Thrown when a device does not answer within the set timeout.
 */
public class DriverTimeoutException extends DriverException {

    private static final long serialVersionUID = 1L;

    public DriverTimeoutException(String message) {
        super(message);
    }
}
