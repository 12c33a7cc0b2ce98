package org.galvirio.ccs.subsystem.refrig.data;

import java.io.Serializable;

import org.galvirio.ccs.bus.annotations.SkipEncoding;

/**
 * Data object carrying the hardware update period.
 */
@SkipEncoding
public class UpdatePeriod implements Serializable {

    public static final String KEY = "UpdatePeriod";
    /**
     * There is no setter, so the period is fixed once the object is constructed. The constructor
     * does not check it, so zero or negative values are stored as given.
     */
    private int tickMillis;
    private static final long serialVersionUID = 3482831077773722816L;

    /**
     * constructor
     * @param millis the time between hardware update in milliseconds
     */
    public UpdatePeriod(int millis) {
        tickMillis = millis;
    }

    /**
     * get the update period
     * @return the time between hardware update in milliseconds
     */
    public int getTickMillis() {
        return tickMillis;
    }
}
