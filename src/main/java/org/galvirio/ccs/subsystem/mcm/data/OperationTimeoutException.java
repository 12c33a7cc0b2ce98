package org.galvirio.ccs.subsystem.mcm.data;

/** An awaited state that did not come in time. */
public class OperationTimeoutException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public OperationTimeoutException(String message) {
        super(message);
    }
}
