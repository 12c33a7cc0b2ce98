/*
 * Keeps a running sum over a ring buffer, so each sample costs the same work whatever the size.
 */
package org.galvirio.ccs.utilities.dsp;

/**
 * Moving average of the last {@code size} samples (of all samples so far, while fewer came).
 */
public class BoxCarFilter implements DigitalFilter {

    private final double[] window;
    private int count;
    private int next;
    private double sum;

    public BoxCarFilter(int size) {
        if (size < 1) {
            throw new IllegalArgumentException("boxcar filter size must be at least 1: " + size);
        }
        window = new double[size];
    }

    @Override
    public double apply(double x) {
        // Once full, window[next] holds the oldest sample; e.g. size 3, inputs 1,2,3,4: sum 6
        // gives 2, then 1 leaves and sum 9 gives 3.
        if (count == window.length) {
            sum -= window[next];
        } else {
            count++;
        }
        window[next] = x;
        sum += x;
        next = (next + 1) % window.length;
        return sum / count;
    }

    @Override
    public double getDelay() {
        return (window.length - 1) / 2.0;
    }
}
