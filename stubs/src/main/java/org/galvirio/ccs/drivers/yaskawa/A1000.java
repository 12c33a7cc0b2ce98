// Stand-in for the driver of the A1000 variable frequency drive (no drive or RS-485 line here): a
// drive kept in memory. Every parameter written reads back; the drive runs forward or in reverse
// at its set frequency until stopped, and its output current, voltage and temperature follow the
// output frequency. Faults and alarms come only from setFault and setAlarms; registers are kept
// in memory.
package org.galvirio.ccs.drivers.yaskawa;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.galvirio.ccs.drivers.commons.DriverException;

/**
 * Most calls first go through check, which throws while the drive is not open; while it runs,
 * check also adds the wall time since the previous check to the operation time and the output
 * energy, so these counters grow only when a checked method is called. The baud rate given to open
 * is ignored: the stored rate stays B9600 until setBaudRate changes it, and an address of 0 is
 * kept as 1. enterParameters, saveParameters and flashLeds only check the connection and send
 * nothing to any drive.
 */
public class A1000 {

    public enum AccessLevel { OPERATION, USER, FULL }

    public enum BaudRate { B1200, B2400, B4800, B9600, B19200, B38400, B57600, B76800, B115200 }

    public enum Parity { NONE, EVEN, ODD }

    public enum ControlMode { VF, OLV }

    public enum ErrorAction { RAMP_STOP, COAST_STOP, FAST_STOP, ALARM_ONLY }

    public enum FreqRefSrc { OPERATOR, ANALOG, MODBUS }

    public enum RunCmndSrc { OPERATOR, DIGITAL, MODBUS }

    public enum RunProg { RUN_STOPS, RUN_ONLY }

    public enum StopMethod { RAMP, COAST }

    public enum VfSelection { HZ50, HZ60 }

    public enum VoltageUnits { TENTHS, UNITS }

    /** Drive status bits. */
    public static final int STATUS_RUNNING = 0x01, STATUS_ZERO_FREQ = 0x02, STATUS_REVERSE = 0x04,
            STATUS_ALARM = 0x40, STATUS_FAULT = 0x80;

    private static final Map<Integer, String> FAULTS = new LinkedHashMap<>();
    private static final Map<Integer, String> ALARMS = new LinkedHashMap<>();

    static {
        FAULTS.put(1, "Overcurrent");
        FAULTS.put(2, "Overvoltage");
        FAULTS.put(3, "Undervoltage");
        FAULTS.put(4, "Heatsink overheat");
        FAULTS.put(5, "Motor overload");
        FAULTS.put(6, "Communication error");
        ALARMS.put(1, "Undervoltage");
        ALARMS.put(2, "Overvoltage");
        ALARMS.put(3, "Heatsink overheat warning");
        ALARMS.put(4, "Communication error");
        ALARMS.put(5, "Run command input error");
    }

    private final Map<String, Object> params = new HashMap<>();
    private final Map<Short, Short> registers = new HashMap<>();
    private boolean open;
    private double frequency;
    private boolean running, reverse;
    private int currFault, prevFault, lastAlarm, runCount;
    private Set<Integer> alarms = new TreeSet<>();
    private double operationSeconds, outputKwh;
    private long lastUpdate = System.currentTimeMillis();

    public static Set<Integer> getAllAvailableAlarmCodes() {
        return ALARMS.keySet();
    }

    public static Set<Integer> getAllAvailableFaultCodes() {
        return FAULTS.keySet();
    }

    public static String getAlarmDesc(int code) {
        return ALARMS.getOrDefault(code, "Unknown alarm " + code);
    }

    public static String getFaultDesc(int code) {
        return code == 0 ? "No fault" : FAULTS.getOrDefault(code, "Unknown fault " + code);
    }

    public synchronized void open(String devcName, int address, int baudRate) throws DriverException {
        if (devcName == null || devcName.isEmpty()) {
            throw new DriverException("No serial device given");
        }
        params.put("nodeAddress", address == 0 ? 1 : address);
        params.putIfAbsent("baudRate", BaudRate.B9600);
        open = true;
    }

    public synchronized void close() throws DriverException {
        open = false;
    }

    private void check() throws DriverException {
        if (!open) {
            throw new DriverException("Connection not open");
        }
        long now = System.currentTimeMillis();
        if (running) {
            double hours = (now - lastUpdate) / 3600000.0;
            operationSeconds += hours * 3600;
            outputKwh += hours * Math.sqrt(3) * volts() * 0.2 * frequency / 1000;
        }
        lastUpdate = now;
    }

    private synchronized void set(String name, Object value) throws DriverException {
        check();
        params.put(name, value);
    }

    @SuppressWarnings("unchecked")
    private synchronized <T> T get(String name, T dflt) throws DriverException {
        check();
        return (T) params.getOrDefault(name, dflt);
    }

    // ---- Test hooks ----

    /** Raises a fault (0 clears none): the drive stops and reports it until reset. */
    public synchronized void setFault(int code) {
        if (code != 0) {
            running = false;
            prevFault = currFault;
            currFault = code;
        }
    }

    /** Sets the alarms the drive reports (none to clear them). */
    public synchronized void setAlarms(Integer... codes) {
        alarms = new TreeSet<>(java.util.Arrays.asList(codes));
        if (codes.length > 0) {
            lastAlarm = codes[codes.length - 1];
        }
    }

    // ---- Running ----

    public synchronized void runForward() throws DriverException {
        run(false);
    }

    public synchronized void runReverse() throws DriverException {
        if (!get("reversePermitted", true)) {
            throw new DriverException("Reverse not permitted");
        }
        run(true);
    }

    private void run(boolean rev) throws DriverException {
        check();
        if (currFault != 0) {
            throw new DriverException("Drive faulted: " + getFaultDesc(currFault));
        }
        if (!running || reverse != rev) {
            runCount++;
        }
        running = true;
        reverse = rev;
    }

    public synchronized void stop() throws DriverException {
        check();
        running = false;
    }

    public synchronized void resetFault() throws DriverException {
        check();
        if (currFault != 0) {
            prevFault = currFault;
            currFault = 0;
        }
    }

    public synchronized int getDriveStatus() throws DriverException {
        check();
        int status = 0;
        if (running) {
            status |= STATUS_RUNNING | (reverse ? STATUS_REVERSE : 0) | (frequency == 0 ? STATUS_ZERO_FREQ : 0);
        }
        if (!alarms.isEmpty()) {
            status |= STATUS_ALARM;
        }
        if (currFault != 0) {
            status |= STATUS_FAULT;
        }
        return status;
    }

    public synchronized void setFrequency(double freq) throws DriverException {
        check();
        frequency = freq;
    }

    public synchronized double getFrequency() throws DriverException {
        check();
        return frequency;
    }

    public synchronized double getFrequencyApp() throws DriverException {
        return getFrequency();
    }

    // ---- Readings ----

    public synchronized double readFrequency() throws DriverException {
        check();
        return running ? frequency : 0.0;
    }

    /** The output current: 0.2 A per Hz. */
    public synchronized double readCurrent() throws DriverException {
        return 0.2 * readFrequency();
    }

    /** The output voltage, on the V/f line up to the input voltage at the base frequency. */
    public synchronized double readVoltage() throws DriverException {
        check();
        return volts();
    }

    private double volts() {
        double base = params.getOrDefault("vfSelection", VfSelection.HZ50) == VfSelection.HZ50 ? 50.0 : 60.0;
        double input = (Double) params.getOrDefault("inputVoltage", 380.0);
        return running ? Math.min(input, input * frequency / base) : 0.0;
    }

    /** The heatsink temperature: 25 C plus 0.3 C per Hz. */
    public synchronized double readTemperature() throws DriverException {
        return 25.0 + 0.3 * readFrequency();
    }

    public synchronized double readBusVoltage() throws DriverException {
        return Math.sqrt(2) * (double) get("inputVoltage", 380.0);
    }

    // ---- Faults and alarms ----

    public synchronized int getCurrFaultCode() throws DriverException {
        check();
        return currFault;
    }

    public synchronized int getPrevFaultCode() throws DriverException {
        check();
        return prevFault;
    }

    public synchronized String getCurrFaultDesc() throws DriverException {
        return getFaultDesc(getCurrFaultCode());
    }

    public synchronized String getPrevFaultDesc() throws DriverException {
        return getFaultDesc(getPrevFaultCode());
    }

    public synchronized Set<Integer> getAlarmCodes() throws DriverException {
        check();
        return new TreeSet<>(alarms);
    }

    public synchronized int getAlarmCode() throws DriverException {
        check();
        return lastAlarm;
    }

    public synchronized String getAlarmDesc() throws DriverException {
        return getAlarmDesc(getAlarmCode());
    }

    // ---- Parameters ----

    public String getModelName() throws DriverException {
        return get("modelName", "A1000 stand-in");
    }

    public void setNodeAddress(int address) throws DriverException {
        set("nodeAddress", address);
    }

    public int getNodeAddress() throws DriverException {
        return get("nodeAddress", 1);
    }

    public void setBaudRate(BaudRate rate) throws DriverException {
        set("baudRate", rate);
    }

    public BaudRate getBaudRate() throws DriverException {
        return get("baudRate", BaudRate.B9600);
    }

    public void setParity(Parity parity) throws DriverException {
        set("parity", parity);
    }

    public Parity getParity() throws DriverException {
        return get("parity", Parity.NONE);
    }

    public void setAccessLevel(AccessLevel level) throws DriverException {
        set("accessLevel", level);
    }

    public AccessLevel getAccessLevel() throws DriverException {
        return get("accessLevel", AccessLevel.USER);
    }

    public void setControlMode(ControlMode mode) throws DriverException {
        set("controlMode", mode);
    }

    public ControlMode getControlMode() throws DriverException {
        return get("controlMode", ControlMode.OLV);
    }

    public void setEnterRequired(boolean required) throws DriverException {
        set("enterRequired", required);
    }

    public boolean isEnterRequired() throws DriverException {
        return get("enterRequired", true);
    }

    public void setErrorAction(ErrorAction action) throws DriverException {
        set("errorAction", action);
    }

    public ErrorAction getErrorAction() throws DriverException {
        return get("errorAction", ErrorAction.FAST_STOP);
    }

    public void setFaultDetected(boolean detect) throws DriverException {
        set("faultDetected", detect);
    }

    public boolean isFaultDetected() throws DriverException {
        return get("faultDetected", true);
    }

    public void setFreqRefSrc(FreqRefSrc source) throws DriverException {
        set("freqRefSrc", source);
    }

    public FreqRefSrc getFreqRefSrc() throws DriverException {
        return get("freqRefSrc", FreqRefSrc.ANALOG);
    }

    public void setInputVoltage(double voltage) throws DriverException {
        set("inputVoltage", voltage);
    }

    public double getInputVoltage() throws DriverException {
        return get("inputVoltage", 380.0);
    }

    public void setReversePermitted(boolean permit) throws DriverException {
        set("reversePermitted", permit);
    }

    public boolean isReversePermitted() throws DriverException {
        return get("reversePermitted", true);
    }

    public void setRunCmndFwdRev(boolean fwdRev) throws DriverException {
        set("runCmndFwdRev", fwdRev);
    }

    public boolean isRunCmndFwdRev() throws DriverException {
        return get("runCmndFwdRev", false);
    }

    public void setRunCmndSrc(RunCmndSrc source) throws DriverException {
        set("runCmndSrc", source);
    }

    public RunCmndSrc getRunCmndSrc() throws DriverException {
        return get("runCmndSrc", RunCmndSrc.DIGITAL);
    }

    public void setRunProg(RunProg runProg) throws DriverException {
        set("runProg", runProg);
    }

    public RunProg getRunProg() throws DriverException {
        return get("runProg", RunProg.RUN_STOPS);
    }

    public void setStopMethod(StopMethod method) throws DriverException {
        set("stopMethod", method);
    }

    public StopMethod getStopMethod() throws DriverException {
        return get("stopMethod", StopMethod.RAMP);
    }

    public void setVfSelection(VfSelection select) throws DriverException {
        set("vfSelection", select);
    }

    public VfSelection getVfSelection() throws DriverException {
        return get("vfSelection", VfSelection.HZ50);
    }

    public void setVoltageUnits(VoltageUnits units) throws DriverException {
        set("voltageUnits", units);
    }

    public VoltageUnits getVoltageUnits() throws DriverException {
        return get("voltageUnits", VoltageUnits.UNITS);
    }

    public void setMaxFrequency(double freqPct) throws DriverException {
        set("maxFrequency", freqPct);
    }

    public double getMaxFrequency() throws DriverException {
        return get("maxFrequency", 100.0);
    }

    public void setMinFrequency(double freqPct) throws DriverException {
        set("minFrequency", freqPct);
    }

    public double getMinFrequency() throws DriverException {
        return get("minFrequency", 0.0);
    }

    public void enterParameters() throws DriverException {
        check();
    }

    public void saveParameters() throws DriverException {
        check();
    }

    public void flashLeds() throws DriverException {
        check();
    }

    // ---- Maintenance counters ----

    /** The cumulative operation time, in units of 10 hours. */
    public synchronized int getOperationTime() throws DriverException {
        check();
        return get("operationTime", 0) + (int) (operationSeconds / 36000);
    }

    public synchronized void setOperationTime(int time) throws DriverException {
        set("operationTime", time);
        operationSeconds = 0;
    }

    public boolean isOpTimeActive() throws DriverException {
        return get("opTimeActive", false);
    }

    public void setOpTimeActive(boolean active) throws DriverException {
        set("opTimeActive", active);
    }

    public int getFanOperationTime() throws DriverException {
        return get("fanOperationTime", 0);
    }

    public void setFanOperationTime(int time) throws DriverException {
        set("fanOperationTime", time);
    }

    public synchronized int getRunCount() throws DriverException {
        check();
        return runCount;
    }

    public synchronized double getOutputKwh() throws DriverException {
        check();
        return outputKwh;
    }

    public double getFanLifetimeUsed() throws DriverException {
        return get("fanLifetimeUsed", 0.0);
    }

    public double getCapLifetimeUsed() throws DriverException {
        return get("capLifetimeUsed", 0.0);
    }

    public void setCapLifetimeUsed(double fract) throws DriverException {
        set("capLifetimeUsed", fract);
    }

    public double getScbrLifetimeUsed() throws DriverException {
        return get("scbrLifetimeUsed", 0.0);
    }

    public void setScbrLifetimeUsed(double fract) throws DriverException {
        set("scbrLifetimeUsed", fract);
    }

    public double getIgbtLifetimeUsed() throws DriverException {
        return get("igbtLifetimeUsed", 0.0);
    }

    public void setIgbtLifetimeUsed(double fract) throws DriverException {
        set("igbtLifetimeUsed", fract);
    }

    // ---- Registers ----

    public synchronized short readRegister(short number) throws DriverException {
        check();
        return registers.getOrDefault(number, (short) 0);
    }

    public synchronized short[] readRegisters(short number, short count) throws DriverException {
        short[] values = new short[count];
        for (int j = 0; j < count; j++) {
            values[j] = readRegister((short) (number + j));
        }
        return values;
    }

    public synchronized void writeRegisters(short number, short[] values) throws DriverException {
        check();
        for (int j = 0; j < values.length; j++) {
            registers.put((short) (number + j), values[j]);
        }
    }
}
