package org.galvirio.ccs.monitor;

/**
 * A channel computed from others rather than read from a device: its value is
 * {@link #evaluateDerivedValue()}, computed after the other channels are read.
 */
public abstract class DerivedChannel extends Channel {

    public abstract double evaluateDerivedValue();

    @Override
    void readSensor() {
        setValue(evaluateDerivedValue());
    }
}
