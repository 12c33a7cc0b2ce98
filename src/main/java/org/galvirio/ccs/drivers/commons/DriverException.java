/*
 * A checked exception for driver failures, built from a message, a cause, or both; with only a
 * cause, the message is taken from the cause.
 */
package org.galvirio.ccs.drivers.commons;

/**
 * The checked exception thrown by the device drivers.
 */
public class DriverException extends Exception {

    private static final long serialVersionUID = 1L;

    public DriverException(String message) {
        super(message);
    }

    public DriverException(String message, Throwable cause) {
        super(message, cause);
    }

    public DriverException(Throwable cause) {
        super(cause);
    }
}
