// Stand-in for the MAQ20 discrete module driver's lines: each output line keeps the value
// written to it.
package org.galvirio.ccs.drivers.dataforth;

import org.galvirio.ccs.drivers.commons.DriverException;

public class Maq20Discrete {

    private final Maq20 maq;
    private final int id;

    public Maq20Discrete(Maq20 maq, int id) {
        this.maq = maq;
        this.id = id;
    }

    public void writeDiscOut(int chan, int value) throws DriverException {
        maq.write(id, "out" + chan, value);
    }

    public int readDiscOut(int chan) throws DriverException {
        return (int) maq.read(id, "out" + chan);
    }

    /** An input line, which nothing drives here: off. */
    public int readDiscIn(int chan) throws DriverException {
        return (int) maq.read(id, "in" + chan);
    }
}
