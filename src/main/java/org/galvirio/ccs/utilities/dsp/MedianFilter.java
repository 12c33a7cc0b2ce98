/*
 * Sorts a copy of the filled part of a ring buffer on every sample.
 */
package org.galvirio.ccs.utilities.dsp;

import java.util.Arrays;

/**
 * Running median of the last {@code size} samples (of all samples so far, while fewer came).
 */
public class MedianFilter implements DigitalFilter {

    private final double[] window;
    private int count;
    private int next;

    public MedianFilter(int size) {
        if (size < 1) {
            throw new IllegalArgumentException("median filter size must be at least 1: " + size);
        }
        window = new double[size];
    }

    @Override
    public double apply(double x) {
        window[next] = x;
        next = (next + 1) % window.length;
        count = Math.min(count + 1, window.length);
        // While filling, only the first count slots hold samples; sorting a copy keeps the ring
        // order that overwriting needs.
        double[] s = Arrays.copyOf(window, count);
        Arrays.sort(s);
        // An even count averages the middle two: 1 and 5 give 3.
        return count % 2 == 1 ? s[count / 2] : (s[count / 2 - 1] + s[count / 2]) / 2;
    }

    @Override
    public double getDelay() {
        return (window.length - 1) / 2.0;
    }
}
