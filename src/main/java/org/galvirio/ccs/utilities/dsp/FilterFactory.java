package org.galvirio.ccs.utilities.dsp;

/**
 * Linear-phase FIR filters designed by the Kaiser window method. Frequencies are in the units of
 * {@code rate} (samples per unit of time); {@code attenuation} is the stop-band attenuation in dB,
 * which sets the window's shape and, with the transition width, the filter's length. The
 * transition band of a cut-off is half its distance to the nearest other edge (0, the other
 * cut-off or rate/2).
 */
public class FilterFactory {

    private FilterFactory() {
    }

    /** Passes the frequencies below {@code cutFreq}. */
    public static DigitalFilter getLowPassFIR(double rate, double attenuation, double cutFreq) {
        checkCut(rate, cutFreq);
        int n = length(rate, attenuation, Math.min(cutFreq, rate / 2 - cutFreq) / 2);
        return new FIRFilter(window(lowPass(n, cutFreq / rate), attenuation));
    }

    /** Passes the frequencies above {@code cutFreq}. */
    public static DigitalFilter getHighPassFIR(double rate, double attenuation, double cutFreq) {
        checkCut(rate, cutFreq);
        int n = length(rate, attenuation, Math.min(cutFreq, rate / 2 - cutFreq) / 2);
        double[] h = lowPass(n, cutFreq / rate);
        for (int i = 0; i < n; i++) {
            h[i] = -h[i];
        }
        h[n / 2] += 1;
        return new FIRFilter(window(h, attenuation));
    }

    /** Passes the frequencies between {@code cutFreq1} and {@code cutFreq2}. */
    public static DigitalFilter getBandPassFIR(double rate, double attenuation, double cutFreq1, double cutFreq2) {
        checkCut(rate, cutFreq1);
        checkCut(rate, cutFreq2);
        if (cutFreq2 <= cutFreq1) {
            throw new IllegalArgumentException("band-pass cut-offs must rise: " + cutFreq1 + " " + cutFreq2);
        }
        double width = Math.min(Math.min(cutFreq1, rate / 2 - cutFreq2), (cutFreq2 - cutFreq1) / 2) / 2;
        int n = length(rate, attenuation, width);
        double[] hi = lowPass(n, cutFreq2 / rate);
        double[] lo = lowPass(n, cutFreq1 / rate);
        for (int i = 0; i < n; i++) {
            hi[i] -= lo[i];
        }
        return new FIRFilter(window(hi, attenuation));
    }

    private static void checkCut(double rate, double f) {
        if (!(f > 0 && f < rate / 2)) {
            throw new IllegalArgumentException("cut-off " + f + " must lie between 0 and half the rate " + rate);
        }
    }

    /** Kaiser's estimate of the length, made odd so that the filter has a whole-sample delay. */
    private static int length(double rate, double attenuation, double width) {
        int n = (int) Math.ceil((attenuation - 7.95) / (14.36 * width / rate)) + 1;
        n = Math.max(n, 3);
        return n % 2 == 0 ? n + 1 : n;
    }

    /** The ideal low-pass response, cut-off {@code fc} in cycles per sample, centred. */
    private static double[] lowPass(int n, double fc) {
        double[] h = new double[n];
        int m = n / 2;
        for (int i = 0; i < n; i++) {
            int k = i - m;
            h[i] = k == 0 ? 2 * fc : Math.sin(2 * Math.PI * fc * k) / (Math.PI * k);
        }
        return h;
    }

    private static double[] window(double[] h, double attenuation) {
        double beta = attenuation > 50 ? 0.1102 * (attenuation - 8.7)
                : attenuation >= 21 ? 0.5842 * Math.pow(attenuation - 21, 0.4) + 0.07886 * (attenuation - 21) : 0;
        int n = h.length;
        double i0b = besselI0(beta);
        for (int i = 0; i < n; i++) {
            double r = 2.0 * i / (n - 1) - 1;
            h[i] *= besselI0(beta * Math.sqrt(1 - r * r)) / i0b;
        }
        return h;
    }

    private static double besselI0(double x) {
        double sum = 1, term = 1;
        for (int k = 1; k < 50; k++) {
            term *= (x / (2 * k)) * (x / (2 * k));
            sum += term;
            if (term < 1e-12 * sum) {
                break;
            }
        }
        return sum;
    }

    /** Direct-form FIR filter over a circular buffer of the last inputs. */
    private static final class FIRFilter implements DigitalFilter {

        private final double[] taps;
        private final double[] past;
        private int next;

        FIRFilter(double[] taps) {
            this.taps = taps;
            this.past = new double[taps.length];
        }

        @Override
        public double apply(double x) {
            past[next] = x;
            double y = 0;
            int j = next;
            for (double t : taps) {
                y += t * past[j];
                j = j == 0 ? past.length - 1 : j - 1;
            }
            next = (next + 1) % past.length;
            return y;
        }

        @Override
        public double getDelay() {
            return (taps.length - 1) / 2.0;
        }
    }
}
