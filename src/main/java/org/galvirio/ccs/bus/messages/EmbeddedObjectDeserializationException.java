package org.galvirio.ccs.bus.messages;

/** The object embedded in a bus message cannot be read back. */
public class EmbeddedObjectDeserializationException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public EmbeddedObjectDeserializationException(String message, Throwable cause) {
        super(message, cause);
    }
}
