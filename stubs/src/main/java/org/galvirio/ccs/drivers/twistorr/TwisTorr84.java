// Stand-in for the driver of the TwisTorr 84 turbo pump controller (no pump or serial line
// here): the controller's settings kept in memory. What is written reads back; the status
// follows the start/stop setting (starting for a few seconds, then normal) and the running
// hours count the time the pump has run.
package org.galvirio.ccs.drivers.twistorr;

import java.util.EnumMap;
import java.util.Map;

import org.galvirio.ccs.drivers.commons.DriverException;

public class TwisTorr84 {

    public enum CmndBool {
        START_STOP, LOW_SPEED, WATER_COOLING, SOFT_START, ACTIVE_STOP, VENTVALVE_BY_CMND, INTERLOCK_TYPE, GAS_TYPE_ARGON
    }

    public enum CmndNumeric {
        STATUS, ERRCODE, ROTFREQ_SET, ROTFREQ_LOW, PUMP_HOURS
    }

    public enum CmndAlpha {
        MODEL
    }

    /** The pump status; the code is the ordinal. */
    public enum PumpStatus {
        STOP, WAIT_INTLK, STARTING, NORMAL, BRAKING, FAIL, AUTO_TUNING;

        /** The name of a status code. */
        public static String decode(int status) {
            return decodeStatus(status).name();
        }

        public static PumpStatus decodeStatus(int status) {
            return status >= 0 && status < values().length ? values()[status] : FAIL;
        }
    }

    private static final long START_TIME_MS = 3000;

    private String port;
    private final Map<CmndBool, Boolean> bools = new EnumMap<>(CmndBool.class);
    private final Map<CmndNumeric, Integer> numerics = new EnumMap<>(CmndNumeric.class);
    private long startedAt = -1;
    private long runMillis;

    public synchronized void open(String port) throws DriverException {
        if (port == null || port.isEmpty()) {
            throw new DriverException("No serial port given");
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
            long now = System.currentTimeMillis();
            if (value) {
                startedAt = now;
            } else {
                runMillis += now - startedAt;
                startedAt = -1;
            }
        }
        bools.put(cmnd, value);
    }

    public synchronized int readNumeric(CmndNumeric cmnd) throws DriverException {
        check();
        long now = System.currentTimeMillis();
        switch (cmnd) {
            case STATUS:
                return (startedAt < 0 ? PumpStatus.STOP : now - startedAt < START_TIME_MS ? PumpStatus.STARTING : PumpStatus.NORMAL).ordinal();
            case PUMP_HOURS:
                return (int) ((runMillis + (startedAt < 0 ? 0 : now - startedAt)) / 3600000L);
            default:
                return numerics.getOrDefault(cmnd, 0);
        }
    }

    public synchronized void writeNumeric(CmndNumeric cmnd, int value) throws DriverException {
        check();
        if (cmnd == CmndNumeric.STATUS || cmnd == CmndNumeric.PUMP_HOURS) {
            throw new DriverException(cmnd + " is read-only");
        }
        numerics.put(cmnd, value);
    }

    public synchronized String readAlpha(CmndAlpha cmnd) throws DriverException {
        check();
        return "TwisTorr 84 stand-in on " + port;
    }

    /** The faults set in an error code. */
    public static String decodeError(int code) {
        return code == 0 ? "no error" : "error bits " + Integer.toBinaryString(code);
    }
}
