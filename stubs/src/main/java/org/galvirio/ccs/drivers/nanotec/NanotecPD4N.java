// Stand-in for the Nanotec PD4N stepper controller on its serial port, which can't be had here:
// a controller model that keeps the settings written to it (a read gives them back) and motion
// records saved by number (1 to 32), moves its position (which its encoder reads) by the record's
// distance at its maximum frequency, stops at limit switches at +-30000 steps, and reads a fixed
// temperature.
package org.galvirio.ccs.drivers.nanotec;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import org.galvirio.ccs.drivers.commons.DriverException;

/** A Nanotec PD4N stepper motor controller. */
public class NanotecPD4N {

    /** The general settings and readings. */
    public enum CmndGeneral {
        ERRCORR_MODE(""), ERRCORR_RECNUM(""), ENCODER_SETTLE_TIME("ms"), ENCODER_DIR(""), ENCODER_MAXDEV("steps"),
        REVERSE_POLARITIES(""), INPUT_DEBOUNCE_TIME("ms"), READ_ENCODER("steps"), PHASE_CURRENT("%"),
        PHASE_CURRENT_STILL("%"), STEP_MODE(""), SWITCH_BEHAVIOR(""), REVERSE_CLEARANCE("steps"), RAMP_TYPE(""),
        QUICKSTOP_RAMP("Hz/s");

        private final String units;

        CmndGeneral(String units) {
            this.units = units;
        }

        public String getUnits() {
            return units;
        }
    }

    /** The settings of the motion record. */
    public enum CmndMotion {
        MODE(""), FREQ2_MAX("Hz"), DIR_CHANGE_FOR_REP(""), REPETITIONS(""), PAUSE_BETW_RECORDS("ms"),
        CONTINUATION_RECNUM(""), FREQUENCY_MAX("Hz"), FREQUENCY_MIN("Hz"), RAMP_ACCEL("Hz/s"), RAMP_BRAKE("Hz/s"),
        JERK_MAX_ACCEL("100/s^3"), JERK_MAX_BRAKE("100/s^3"), DISTANCE("steps"), ROTATION_DIRECTION("");

        private final String units;

        CmndMotion(String units) {
            this.units = units;
        }

        public String getUnits() {
            return units;
        }
    }

    private static final int TRAVEL_END = 30000;
    private final Map<CmndGeneral, Integer> general = new EnumMap<>(CmndGeneral.class);
    private final Map<CmndMotion, Integer> motion = new EnumMap<>(CmndMotion.class);
    private final Map<Integer, Map<CmndMotion, Integer>> records = new HashMap<>();
    private String port;
    /** The move under way: from where, how many steps (signed), at what rate, since when. */
    private int from;
    private int steps;
    private double rate;
    private long since;
    private String error;

    public synchronized void open(String port) throws DriverException {
        this.port = port;
    }

    public synchronized void close() throws DriverException {
        port = null;
    }

    private void check() throws DriverException {
        if (port == null) {
            throw new DriverException("The PD4N controller is not open");
        }
    }

    /** The position now, in steps; a move that reached a travel end stops there. */
    private int position() {
        if (steps == 0) {
            return from;
        }
        int done = (int) Math.min(Math.abs(steps), (System.nanoTime() - since) * 1e-9 * rate);
        int at = from + Integer.signum(steps) * done;
        if (Math.abs(at) >= TRAVEL_END || done == Math.abs(steps)) {
            at = Math.max(-TRAVEL_END, Math.min(TRAVEL_END, at));
            if (Math.abs(at) == TRAVEL_END) {
                error = "limit switch reached at " + at;
            }
            from = at;
            steps = 0;
        }
        return at;
    }

    public synchronized void writeGeneral(CmndGeneral cmnd, int value) throws DriverException {
        check();
        general.put(cmnd, value);
    }

    public synchronized void writeMotion(CmndMotion cmnd, int value) throws DriverException {
        check();
        motion.put(cmnd, value);
    }

    public synchronized String readGeneral(CmndGeneral cmnd) throws DriverException {
        check();
        return Integer.toString(cmnd == CmndGeneral.READ_ENCODER ? position() : general.getOrDefault(cmnd, 0));
    }

    public synchronized String readMotion(CmndMotion cmnd) throws DriverException {
        check();
        return Integer.toString(motion.getOrDefault(cmnd, 0));
    }

    public synchronized double readTemperature() throws DriverException {
        check();
        return 31.5;
    }

    public synchronized boolean isMotorReady() throws DriverException {
        check();
        position();
        return steps == 0;
    }

    public synchronized boolean isPositionError() throws DriverException {
        check();
        return false;
    }

    public synchronized boolean getErrorFlag() throws DriverException {
        check();
        position();
        return error != null;
    }

    /** Bit 0: the switch at the positive end, bit 1: the one at the negative end. */
    public synchronized int getLimitSwitches() throws DriverException {
        check();
        int at = position();
        return (at >= TRAVEL_END ? 1 : 0) | (at <= -TRAVEL_END ? 2 : 0);
    }

    public boolean readChecksumUsage() {
        return false;
    }

    public synchronized String getErrorType() throws DriverException {
        check();
        position();
        return error == null ? "no error" : error;
    }

    public synchronized void resetError() throws DriverException {
        check();
        error = null;
    }

    private static void checkRecord(int number) throws DriverException {
        if (number < 1 || number > 32) {
            throw new DriverException("No motion record " + number + ": the records are 1 to 32");
        }
    }

    public synchronized void saveRecord(int number) throws DriverException {
        check();
        checkRecord(number);
        records.put(number, new EnumMap<>(motion));
    }

    public synchronized void loadRecord(int number) throws DriverException {
        check();
        checkRecord(number);
        Map<CmndMotion, Integer> r = records.get(number);
        if (r == null) {
            throw new DriverException("Motion record " + number + " was never saved");
        }
        motion.clear();
        motion.putAll(r);
    }

    /** Starts the move of the motion record: DISTANCE steps, direction 0 positive, at FREQUENCY_MAX. */
    public synchronized void startMotor() throws DriverException {
        check();
        from = position();
        int rateHz = motion.getOrDefault(CmndMotion.FREQUENCY_MAX, 0);
        if (rateHz <= 0) {
            throw new DriverException("No frequency set for the move");
        }
        steps = motion.getOrDefault(CmndMotion.DISTANCE, 0) * (motion.getOrDefault(CmndMotion.ROTATION_DIRECTION, 0) == 0 ? 1 : -1);
        rate = rateHz;
        since = System.nanoTime();
    }

    /** Stops the motor where it is (ramp 0: quick stop, 1: brake ramp). */
    public synchronized void stopMotor(int ramp) throws DriverException {
        check();
        from = position();
        steps = 0;
    }
}
