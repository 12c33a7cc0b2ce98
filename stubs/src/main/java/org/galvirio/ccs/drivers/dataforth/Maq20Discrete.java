// Stand-in for the MAQ20 discrete module driver: the inputs are wired to the module's own
// outputs, so an input reads what the output of the same line holds (register "dout<line>").
package org.galvirio.ccs.drivers.dataforth;

import org.galvirio.ccs.drivers.commons.DriverException;

public class Maq20Discrete {

    private final Maq20 maq;
    private final int id;

    public Maq20Discrete(Maq20 maq, int id) {
        this.maq = maq;
        this.id = id;
    }

    public void writeDiscOut(int line, int value) throws DriverException {
        maq.write(id, "dout" + line, value);
    }

    public int readDiscIn(int line) throws DriverException {
        return readDiscOut(line);
    }

    public int readDiscOut(int line) throws DriverException {
        return maq.read(id, "dout" + line) != 0 ? 1 : 0;
    }
}
