// Stand-in for the MAQ20 discrete module's pulse counting functions: a function counts the
// pulses on its input, of which the stand-in module gets none, and reads back its count and
// frequency.
package org.galvirio.ccs.drivers.dataforth;

import org.galvirio.ccs.drivers.commons.DriverException;

public class Maq20DiscretePulse {

    private final Maq20 maq;
    private final int id;

    public Maq20DiscretePulse(Maq20 maq, int id) {
        this.maq = maq;
        this.id = id;
    }

    public long readPulseCount(int func) throws DriverException {
        return (long) maq.read(id, "pulse" + func + "count");
    }

    public double readFrequency(int func) throws DriverException {
        return maq.read(id, "pulse" + func + "freq");
    }
}
