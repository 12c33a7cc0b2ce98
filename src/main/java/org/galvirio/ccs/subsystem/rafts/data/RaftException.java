package org.galvirio.ccs.subsystem.rafts.data;

/** A failure of the rafts subsystem: a sequencer that cannot be loaded or set, a REB that fails. */
public class RaftException extends Exception {

    private static final long serialVersionUID = 1L;

    public RaftException(String message) {
        super(message);
    }

    public RaftException(String message, Throwable cause) {
        super(message, cause);
    }
}
