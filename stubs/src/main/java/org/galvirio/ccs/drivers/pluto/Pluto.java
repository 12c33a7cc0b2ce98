// Stand-in for the driver of the PLUTO safety PLC gateway (no PLC or gateway here): the gateway's
// data areas, 16 bits each, kept in memory; bits written read back.
package org.galvirio.ccs.drivers.pluto;

import java.util.HashMap;
import java.util.Map;

import org.galvirio.ccs.drivers.commons.DriverException;

public class Pluto {

    private final Map<Integer, Integer> areas = new HashMap<>();
    private boolean open;

    public synchronized void open(String node) throws DriverException {
        if (node == null || node.isEmpty()) {
            throw new DriverException("No gateway node given");
        }
        open = true;
    }

    public synchronized void close() throws DriverException {
        open = false;
    }

    private void check(int area) throws DriverException {
        if (!open) {
            throw new DriverException("Connection not open");
        }
        if (area < 0) {
            throw new DriverException("Invalid data area " + area);
        }
    }

    /** The 16 bits of a data area. */
    public synchronized int readArea(int area) throws DriverException {
        check(area);
        return areas.getOrDefault(area, 0);
    }

    /** Sets or clears a bit (0 to 15) of a data area. */
    public synchronized void writeBit(int area, int bit, boolean on) throws DriverException {
        check(area);
        int value = areas.getOrDefault(area, 0);
        areas.put(area, on ? value | (1 << bit) : value & ~(1 << bit));
    }
}
