package org.galvirio.ccs.drivers.iocard;

/**
 * The exception thrown by the Java wrapper drivers.
 */
public class IocardException extends RuntimeException {
    /**
     * Unchecked, so the throws clauses on the native methods do not force callers to catch it.
     */
    public IocardException(final String msg) {
        super(msg);
    }
}
