/*
 * Simulates a sensor that reads a uniform random integer in the range. readNewValue draws a fresh
 * value without storing it, updateValue stores one, and getValue returns the last value stored.
 */
package org.galvirio.ccs.subsystems.fcs.simulation;

import java.security.SecureRandom;

import org.galvirio.ccs.subsystems.fcs.common.Sensor;

/**
 * A simulated 14-bit sensor: each new reading is drawn at random within its range.
 */
public class SimuSensor14bits implements Sensor {

    private final SecureRandom random = new SecureRandom();
    private final String name;
    private int minValue;
    private int maxValue;
    /**
     * Reads 0 until updateValue is first called.
     */
    private volatile int value;

    public SimuSensor14bits(String name, int tickMillis, int minValue, int maxValue) {
        this.name = name;
        // The same range check runs here, so an inverted range fails at construction.
        setNewRange(minValue, maxValue);
    }

    /** The range of the next readings, bounds included. */
    public final void setNewRange(int minValue, int maxValue) {
        if (maxValue < minValue) {
            throw new IllegalArgumentException(name + ": " + minValue + " > " + maxValue);
        }
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    @Override
    public int getValue() {
        return value;
    }

    @Override
    public int readNewValue() {
        // The bound is the span plus one so maxValue itself can be drawn: for 10..13, nextInt(4)
        // gives 0..3, and the result is 10..13.
        return minValue + random.nextInt(maxValue - minValue + 1);
    }

    @Override
    public void updateValue() {
        value = readNewValue();
    }
}
