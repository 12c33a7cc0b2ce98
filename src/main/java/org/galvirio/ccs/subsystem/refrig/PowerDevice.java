package org.galvirio.ccs.subsystem.refrig;

/**
 * A device with power outputs, such as a heater supply: each channel's power is set and its
 * output switched on or off.
 */
public interface PowerDevice {

    /** Sets the power of an output channel (W). */
    void setPower(int chan, double watts);

    /** Switches the output of a channel on or off. */
    void enableOutput(int chan, boolean enable);
}
