package org.galvirio.ccs.bus;

/** A command that can't be run as given, or not now. */
public class BadCommandException extends Exception {

    private static final long serialVersionUID = 1L;

    public BadCommandException(String message) {
        super(message);
    }
}
