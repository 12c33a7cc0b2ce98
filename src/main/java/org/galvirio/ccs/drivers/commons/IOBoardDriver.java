package org.galvirio.ccs.drivers.commons;

/**
 * A data-acquisition board with analog and digital inputs and outputs.
 */
public abstract class IOBoardDriver {

    public abstract int getAnalogInChannels();

    public abstract int getAnalogOutChannels();

    public abstract int getDigitalInChannels();

    public abstract int getDigitalOutChannels();

    /** Converts one analog input channel and returns volts. */
    public abstract double getAnalogInChannel(int channel);

    /** Converts the next channel of the current range and returns volts. */
    public abstract double getNextAnalogInChannel();

    public abstract void setAnalogOutChannel(int channel, double volts);

    /** Returns 0 or 1. */
    public abstract int getDigitalInChannel(int channel);

    public abstract void setDigitalOutChannel(int channel, int value);
}
