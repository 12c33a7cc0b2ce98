package org.galvirio.ccs.drivers.iocard;

/**
 * The exception thrown by the Java wrapper over the AccesDio driver.
 */
public class AccesDioException extends IocardException {
    /**
     * Unchecked like its parent, and carries only the message.
     */
    public AccesDioException(final String msg) {
        super(msg);
    }
}
