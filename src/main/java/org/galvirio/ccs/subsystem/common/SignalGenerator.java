/*
 * Generates a periodic test signal from the wall clock on each tick and publishes it under the
 * output name, stamped with the tick time. The phase comes from seconds since a static origin, so
 * every generator in one JVM shares a time base. Sine, square and triangle shapes all use the same
 * amplitude and dc offset.
 */
package org.galvirio.ccs.subsystem.common;

import org.galvirio.ccs.framework.Module;

/**
 * The signal module generator just a test module for fake data...
 * It is driven by a system tick
 *
 */
public class SignalGenerator extends Module {

    private static final long serialVersionUID = -7468331402973978441L;
    
    /** the time origin for all generated signals */
    static long timeOrigin = System.currentTimeMillis();

    SignalType signalType = SignalType.SINE;
    double frequency = 10.0;
    double phase = 0.0;
    double amplitude = 1.0;
    double dc = 0;
    String output ="signal";

    public static long getTimeOrigin() {
        return timeOrigin;
    }

    /**
     * Time of the last published sample, used to drop ticks that arrive too close together.
     */
    long lastTick = 0;

    public SignalGenerator() {
        // 1 second tick
        super(1000);
        log.info("signal generator constructed " + getTickMillis());
    }

    public void setSignalType(String type) {
        // Takes the exact enum name, e.g. SINE; any other text throws IllegalArgumentException.
        this.signalType = SignalType.valueOf(type);
    }

    public String getSignalType() {
        return signalType.toString();
    }

    public void setFrequency(double frequency) {
        this.frequency = frequency;
    }

    public double getFrequency() {
        return frequency;
    }

    public void setPhase(double phase) {
        this.phase = phase;
    }

    public double getPhase() {
        return phase;
    }

    public void setAmplitude(double amplitude) {
        this.amplitude = amplitude;
    }

    public double getAmplitude() {
        return amplitude;
    }

    public void setOutput(String output) {
        this.output = output;
    }

    public String getOutput() {
        return output;
    }

    public double getDc() {
        return dc;
    }

    public void setDc(double dc) {
        this.dc = dc;
    }

    @Override
    public void tick() {
        try {
            long ts = System.currentTimeMillis();
            // skip ticks arriving within a fifth of the tick period of the previous one
            if (ts - lastTick <= tickMillis / 5) {
                return;
            }
            lastTick = ts;
            double t = (ts - timeOrigin) / 1000.0;
            // Phase reduced modulo 2π; e.g. 0.25 Hz at t = 1 s with phase 0 gives π/2.
            double phi = (2 * Math.PI * t * frequency + phase) % (2 * Math.PI);
            double x = 0;
            switch (signalType) {
                case SINE:
                    x = amplitude * Math.sin(phi);
                    break;
                case SQUARE:
                    // High for the first half-cycle, low for the second.
                    x = (phi > Math.PI) ? -amplitude : amplitude;
                    break;
                case TRIANGLE:
                    if (phi > Math.PI) {
                        // Rises from -amplitude at phi 0 to +amplitude at π, then falls back; e.g.
                        // phi π/2 and phi 3π/2 both give 0.
                        x = amplitude * (3 - 2 * phi / Math.PI);
                    } else {
                        x = amplitude * (2 * phi / Math.PI - 1);
                    }
                    break;
            }
            x += dc;
            log.info("new signal " + x);
            setChanged();
            // Stamped with the tick time so observers know when the sample was taken.
            notifyObservers(new ValueUpdate(this, output, x, ts));
        } catch (Exception e) {
            log.error(e);
        }

    }

    static enum SignalType {
        SINE, SQUARE, TRIANGLE
    }

}
