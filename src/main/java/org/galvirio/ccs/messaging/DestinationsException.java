package org.galvirio.ccs.messaging;

import java.util.Arrays;

/** A message could not be sent to the destinations it names. */
public class DestinationsException extends RuntimeException {

    private static final long serialVersionUID = 1L;
    public final Object[] failedDestinations;
    public final String sender;

    public DestinationsException(String sender, Object... failedDestinations) {
        super(sender + " cannot reach " + Arrays.toString(failedDestinations));
        this.sender = sender;
        this.failedDestinations = failedDestinations;
    }
}
