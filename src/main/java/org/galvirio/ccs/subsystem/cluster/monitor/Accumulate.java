package org.galvirio.ccs.subsystem.cluster.monitor;

/** The count, total, average, smallest and largest of the values given to it. */
public class Accumulate {

    private long counts;
    private double total;
    private double min = Double.NaN, max = Double.NaN;

    public void accumulate(double value) {
        if (counts == 0 || value < min) {
            min = value;
        }
        if (counts == 0 || value > max) {
            max = value;
        }
        counts++;
        total += value;
    }

    public long getCounts() {
        return counts;
    }

    /** The average; NaN before any value. */
    public double getAverageValue() {
        return total / counts;
    }

    public double getMaxValue() {
        return max;
    }

    public double getMinValue() {
        return min;
    }

    public double getTotalValue() {
        return total;
    }
}
