package org.galvirio.ccs.subsystems.fcs.errors;

/**
 * An ADC reading whose answer could not be read; the answer is kept.
 */
public class ReadingADCException extends Exception {

    private static final long serialVersionUID = 1L;

    private final transient Object response;

    public ReadingADCException(Object response) {
        super("Unexpected response in reading ADC: " + response);
        this.response = response;
    }

    public Object getResponse() {
        return response;
    }
}
