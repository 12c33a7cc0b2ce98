package org.galvirio.ccs.drivers.optidrive;

/**
 * Optidrive exceptions.
 */
public class OptidriveException extends Exception {
    /**
     * Create a new Optidrive exception with a message.
     * @param msg Message associated with the exception.
     */
    public OptidriveException(String msg) {
        // Every error raised by Optidrive is built with this message constructor.
        super(msg);
    }

    /**
     * Encapsulate another exception in an OptidriveException.
     * @param e The exception to encapsulate.
     */
    public OptidriveException(Exception e) {
        // Keeps e as the cause.
        super(e);
    }
}
