package org.galvirio.ccs.drivers.canopenjni;

/**
 * Stand-in of the native CANopen library (see {@link CanOpenInterface}): an SDO transfer that
 * the node aborted or did not answer.
 */
public class SDOAbortException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /** Abort code of a node that does not answer (SDO protocol timed out). */
    public static final int TIMEOUT = 0x05040000;
    /** Abort code of an object that the node's dictionary does not hold. */
    public static final int NO_OBJECT = 0x06020000;

    private final int abortCode;

    public SDOAbortException(String message, int abortCode) {
        super(message + String.format(" (abort code 0x%08X)", abortCode));
        this.abortCode = abortCode;
    }

    public int getAbortCode() {
        return abortCode;
    }
}
