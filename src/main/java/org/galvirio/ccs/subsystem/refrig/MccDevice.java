/*
 * Drives one MCC USB module. The constructor picks the module index from its type name, and
 * initialize opens the module and configures its digital port. initChannel then sets up each
 * checked channel as a thermocouple, voltage or digital input. The per-channel type recorded there
 * decides whether readChannel reads a digital bit or an analog value. The digital lines are also
 * written and read back through setLine and isLineSet, and any device error marks the module
 * offline.
 */
package org.galvirio.ccs.subsystem.refrig;

import java.util.Arrays;
import java.util.List;

import org.galvirio.ccs.drivers.mcc.MccUsb;

/**
 * An MCC USB module of the R3 test stand ({@link RefrigTest}): module type TC_AI, TC or TEMP and
 * serial number (null: the first found). Its eight channels read thermocouples (TEMP, subtype the
 * thermocouple type J, K, T, E, R, S, B or N), voltages (VOLTS, subtype the range 10V, 5V, 2.5V or
 * 1.25V) or digital lines (SWITCH); its digital lines are the stand's output lines.
 */
public class MccDevice extends Device {

    private static final List<String> MODULES = Arrays.asList("TC_AI", "TC", "TEMP");
    private static final List<String> TC_TYPES = Arrays.asList("J", "K", "T", "E", "R", "S", "B", "N");
    private static final List<String> RANGES = Arrays.asList("10V", "5V", "2.5V", "1.25V");
    private static final int N_CHANS = 8;

    private final int did;
    private final String serial;
    private final int[] chanTypes = new int[N_CHANS];
    private MccUsb mcc;

    public MccDevice(String devName, String serial) {
        type = TYPE_MCC;
        // Position in MODULES, passed to open as the device ID; a name not in the list gives -1.
        did = MODULES.indexOf(devName);
        this.serial = serial;
        fullName = "MCC " + devName + " module" + (serial == null ? "" : " (" + serial + ")");
    }

    @Override
    void initialize() {
        try {
            // The driver object is created once and reused when initialize is called again to
            // reconnect.
            if (mcc == null) {
                mcc = new MccUsb();
            }
            mcc.open(did, serial, true);
            mcc.dioConfig(0);
            setOnline(true);
            initSensors();
            log.info("Connected to " + fullName);
        } catch (Exception e) {
            // Only the first failure is logged; later retries fail silently until one succeeds.
            if (!inited) {
                log.error("Error connecting to " + fullName + ": " + e);
            }
        }
        inited = true;
    }

    @Override
    int[] checkChannel(String monName, int hwChan, String typeS, String subtypeS) throws Exception {
        // t is the position in the list TEMP, VOLTS, POWER, SWITCH, DIFF. For a volts channel the
        // subtype is the range's index plus 2, so 5V gives 3 and an unknown range gives 1, which
        // fails the at-least-2 check. An unknown thermocouple type gives -1 and fails too.
        int t = Arrays.asList("TEMP", "VOLTS", "POWER", "SWITCH", "DIFF").indexOf(typeS.toUpperCase());
        int sub = t == MonChannel.TYPE_TEMP ? TC_TYPES.indexOf(subtypeS.toUpperCase())
                : t == MonChannel.TYPE_VOLTS ? RANGES.indexOf(subtypeS.toUpperCase()) + 2 : 0;
        if (t < 0 || t == MonChannel.TYPE_POWER || sub < (t == MonChannel.TYPE_VOLTS ? 2 : 0) || hwChan < 0 || hwChan >= N_CHANS) {
            refg.reportError(monName, "type, subtype or channel", typeS + ", " + subtypeS + ", " + hwChan);
        }
        return new int[]{t, sub};
    }

    @Override
    void initChannel(int hwChan, int type, int subtype) {
        // Stored before configuring, so readChannel knows the channel's kind even if configuration
        // fails.
        chanTypes[hwChan] = type;
        try {
            if (type == MonChannel.TYPE_TEMP) {
                mcc.setSensorType(hwChan, 2);
                mcc.setTCType(hwChan, subtype);
            } else if (type == MonChannel.TYPE_VOLTS) {
                mcc.setGain(hwChan, subtype);
                mcc.setVoltageConnType(hwChan, 0);
            } else if (type == MonChannel.TYPE_SWITCH) {
                mcc.dioConfigBit(hwChan, 1);
            }
        } catch (Exception e) {
            log.error("Error configuring " + fullName + ": " + e);
            setOnline(false);
        }
    }

    @Override
    double readChannel(int hwChan) {
        if (!online) {
            // Returns 0 rather than NaN while offline or after a read error.
            return 0;
        }
        try {
            return chanTypes[hwChan] == MonChannel.TYPE_SWITCH ? mcc.dioInBit(hwChan) : mcc.adcIn(hwChan, 0);
        } catch (Exception e) {
            log.error("Error reading " + fullName + ": " + e);
            setOnline(false);
            return 0;
        }
    }

    @Override
    void checkLine(String monName, int line) throws Exception {
        if (line < 0 || line >= N_CHANS) {
            refg.reportError(monName, "line", line);
        }
    }

    @Override
    void setLine(int line, boolean on) {
        try {
            // Writes while offline are dropped silently.
            if (online) {
                mcc.dioOutBit(line, on ? 1 : 0);
            }
        } catch (Exception e) {
            log.error("Error setting a line of " + fullName + ": " + e);
            setOnline(false);
        }
    }

    @Override
    boolean isLineSet(int line) {
        try {
            return online && mcc.dioInBit(line) != 0;
        } catch (Exception e) {
            log.error("Error reading a line of " + fullName + ": " + e);
            setOnline(false);
            return false;
        }
    }

    @Override
    void close() {
        try {
            mcc.close();
        } catch (Exception e) {
            log.error("Error closing " + fullName + ": " + e);
        }
    }
}
