package org.galvirio.ccs.subsystems.fcs.errors;

/**
 * An answer of the ADC that could not be read; the answer is kept.
 */
public class ReadingADCError extends Exception {

    private static final long serialVersionUID = 1L;
    private final transient Object response;

    public ReadingADCError(Object response) {
        super("Unexpected response of the ADC: " + response);
        this.response = response;
    }

    public Object getResponse() {
        return response;
    }
}
