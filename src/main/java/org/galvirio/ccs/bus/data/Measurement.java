package org.galvirio.ccs.bus.data;

import java.io.Serializable;

import org.galvirio.ccs.utilities.taitime.CCSTimeStamp;

/** A value read at a time; a measurement never taken has no time stamp. */
public class Measurement implements Serializable {

    private static final long serialVersionUID = 1L;
    private final double value;
    private final CCSTimeStamp timeStamp;

    public Measurement(double value, CCSTimeStamp timeStamp) {
        this.value = value;
        this.timeStamp = timeStamp;
    }

    public double getValue() {
        return value;
    }

    public CCSTimeStamp getCCSTimestamp() {
        return timeStamp;
    }

    @Override
    public String toString() {
        return value + " @ " + timeStamp;
    }
}
