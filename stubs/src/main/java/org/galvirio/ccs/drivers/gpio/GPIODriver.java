// Stand-in for the Linux GPIO lines, which can't be had here: lines 504 and 505 read the blades
// of the Bonn shutter stand-in (high: the blade is out of its closed position), 506 its error line
// (high: no error); the other lines keep what is set on them.
package org.galvirio.ccs.drivers.gpio;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.galvirio.ccs.drivers.bonnshutter.BonnShutter;
import org.galvirio.ccs.drivers.commons.DriverException;

/** The GPIO lines of this machine. */
public class GPIODriver {

    private static final Map<Integer, Boolean> LINES = new ConcurrentHashMap<>();

    public GPIODriver() throws DriverException {
    }

    public GPIOChannel getChannel(int line) throws DriverException {
        return new GPIOChannel(line);
    }

    /** One line; it is taken (lock) before it is used. */
    public static class GPIOChannel {

        private final int line;
        private boolean locked;

        GPIOChannel(int line) {
            this.line = line;
        }

        public synchronized void lock() throws DriverException {
            if (locked) {
                throw new DriverException("GPIO " + line + " is locked already");
            }
            locked = true;
        }

        public synchronized void unlock() throws DriverException {
            locked = false;
        }

        public boolean read() throws DriverException {
            switch (line) {
                case 504:
                    return BonnShutter.isBladeOut(true);
                case 505:
                    return BonnShutter.isBladeOut(false);
                case 506:
                    return true;
                default:
                    return LINES.getOrDefault(line, false);
            }
        }

        public void set() throws DriverException {
            LINES.put(line, true);
        }

        public void clear() throws DriverException {
            LINES.put(line, false);
        }
    }
}
