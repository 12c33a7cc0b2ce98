// Stand-in for the driver of the TwisTorr turbo pump controllers (no pump or serial line here):
// the controller's settings kept in memory, as for the TwisTorr 84 stand-in. What is written
// reads back; the status follows the start/stop setting (starting for a few seconds, then
// normal), and the vent valve opens and shuts as commanded.
package org.galvirio.ccs.drivers.twistorr;

import java.util.EnumMap;
import java.util.Map;

import org.galvirio.ccs.drivers.commons.DriverException;

public class TwisTorr {

    public enum CntlrModels {
        TWISTORR_84, TWISTORR_304
    }

    public enum PumpStatus {
        STOP, WAIT_INTLK, STARTING, NORMAL, BRAKING, FAIL, AUTO_TUNING
    }

    public enum CmndBool {
        START_STOP, VENTVALVE_OPEN, LOW_SPEED_MODE, SOFT_START_MODE, INTERLOCK_TYPE, VENTVALVE_BY_CMND,
        SPEED_READ_ACTIVATE, SETPOINT_ACTIVE, VENTVALVE_TYPE, ACTIVE_STOP_MODE, WATER_COOLING, GAS_TYPE_ARGON
    }

    /** Numeric items; STATUS is the PumpStatus ordinal, the settings read 0. */
    public enum CmndNumeric {
        STATUS, SETPOINT_TYPE, SETPOINT_THRESH, VENT_DELAY, ROTFREQ_SET, ROTFREQ_LOW, GAS_TYPE
    }

    private static final long START_TIME_MS = 3000;

    private String port;
    private final Map<CmndBool, Boolean> bools = new EnumMap<>(CmndBool.class);
    private long startedAt = -1;

    public synchronized void open(CntlrModels model, String port) throws DriverException {
        if (model == null || port == null || port.isEmpty()) {
            throw new DriverException("No controller model or serial port given");
        }
        this.port = port;
    }

    public synchronized void close() throws DriverException {
        port = null;
    }

    private void check() throws DriverException {
        if (port == null) {
            throw new DriverException("Device not open");
        }
    }

    public synchronized boolean readBool(CmndBool cmnd) throws DriverException {
        check();
        return bools.getOrDefault(cmnd, false);
    }

    public synchronized void writeBool(CmndBool cmnd, boolean value) throws DriverException {
        check();
        if (cmnd == CmndBool.START_STOP && value != readBool(cmnd)) {
            startedAt = value ? System.currentTimeMillis() : -1;
        }
        bools.put(cmnd, value);
    }

    public synchronized int readNumeric(CmndNumeric cmnd) throws DriverException {
        check();
        if (cmnd == CmndNumeric.STATUS) {
            return (startedAt < 0 ? PumpStatus.STOP : System.currentTimeMillis() - startedAt < START_TIME_MS
                    ? PumpStatus.STARTING : PumpStatus.NORMAL).ordinal();
        }
        return 0;
    }
}
