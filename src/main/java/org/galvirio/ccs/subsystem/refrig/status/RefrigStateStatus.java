/*
 * Wraps a RefrigState in a bus Status message, exposing it through a getter and adding it to the
 * status's text form.
 */
package org.galvirio.ccs.subsystem.refrig.status;

import org.galvirio.ccs.bus.Status;
import org.galvirio.ccs.subsystem.refrig.data.RefrigState;

/**
 * A Status message that contains a {@link RefrigState} object.
 *
 */
public class RefrigStateStatus extends Status {

    private static final long serialVersionUID = 1728192739910618487L;

    private final RefrigState refrigState;

    public RefrigStateStatus(RefrigState refrigState) {
        super();
        this.refrigState = refrigState;
    }

    public RefrigState getRefrigState() {
        return refrigState;
    }

    @Override
    public String toString() {
        // Builds the text from the fields inherited from Status, then appends the wrapped state;
        // StringBuilder prints a null state as "null".
        return new StringBuilder("RefrigStateStatus(").append(origin).append(") @").append(timeStamp)
                .append(" : [").append(state).append("] ").append(summary)
                .append(" (").append(refrigState).append(")")
                .toString();
    }

}
