// Stand-in for the MAQ20 analog output module driver: each channel keeps its range and the
// value written, clipped to the range.
package org.galvirio.ccs.drivers.dataforth;

import org.galvirio.ccs.drivers.commons.DriverException;

public class Maq20AnalogOut extends Maq20Analog {

    /** Limits of each range index: 0-10 V, +-10 V, 0-20 mA, 4-20 mA. */
    private static final double[][] LIMITS = {{0, 10}, {-10, 10}, {0, 20}, {4, 20}};

    public Maq20AnalogOut(Maq20 maq, int id) {
        super(maq, id);
    }

    @Override
    public void setRange(int chan, int range) throws DriverException {
        if (range < 0 || range >= LIMITS.length) {
            throw new DriverException("Invalid range " + range);
        }
        super.setRange(chan, range);
    }

    public void writeValue(int chan, double value) throws DriverException {
        double[] lim = LIMITS[(int) maq.read(id, "range" + chan)];
        maq.write(id, "value" + chan, Math.max(lim[0], Math.min(lim[1], value)));
    }
}
