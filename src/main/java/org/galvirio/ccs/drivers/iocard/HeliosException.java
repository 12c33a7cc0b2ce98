package org.galvirio.ccs.drivers.iocard;

/**
 * The exception thrown by the Java wrapper over the Helios driver.
 */
public class HeliosException extends IocardException {
    /**
     * Unchecked like its parent; carries only the message.
     */
    public HeliosException(final String msg) {
        super(msg);
    }
}
