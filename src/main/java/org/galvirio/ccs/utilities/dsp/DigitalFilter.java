package org.galvirio.ccs.utilities.dsp;

/**
 * A filter of a sampled signal: each input sample gives one output sample.
 */
public interface DigitalFilter {

    /** Takes the next input sample and gives the filtered output sample. */
    double apply(double x);

    /** The delay of the output behind the input, in samples. */
    double getDelay();
}
