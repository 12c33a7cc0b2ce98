package org.galvirio.ccs;

/**
 * A failure of the hardware a subsystem drives, fatal to the subsystem or not. It is unchecked:
 * stopping a subsystem ({@link Agent#shutdown()}) may meet one without declaring it.
 */
public class HardwareException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public HardwareException(boolean fatal, Throwable cause) {
        super((fatal ? "fatal hardware failure: " : "hardware failure: ") + cause, cause);
    }
}
