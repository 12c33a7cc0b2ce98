// Stand-in for the MAQ20 analog module driver: each channel keeps whether it is enabled, its
// range and its value (an output's last value written; an input with nothing wired reads 0).
package org.galvirio.ccs.drivers.dataforth;

import org.galvirio.ccs.drivers.commons.DriverException;

public class Maq20Analog {

    protected final Maq20 maq;
    protected final int id;

    public Maq20Analog(Maq20 maq, int id) {
        this.maq = maq;
        this.id = id;
    }

    public void enable(int chan, boolean on) throws DriverException {
        maq.write(id, "enabled" + chan, on ? 1 : 0);
    }

    public void setRange(int chan, int range) throws DriverException {
        maq.write(id, "range" + chan, range);
    }

    public double readValue(int chan) throws DriverException {
        return maq.read(id, "value" + chan);
    }
}
