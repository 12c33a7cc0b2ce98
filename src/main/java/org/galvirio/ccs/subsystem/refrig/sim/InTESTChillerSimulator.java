package org.galvirio.ccs.subsystem.refrig.sim;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Simulates the line-based command interface of an inTEST chiller controller,
 * for exercising {@code InTESTChillerDevice} without hardware.
 *
 * <p>The simulator listens on the loopback interface, reads one command per
 * line and writes back {@code \r\n}-terminated reply lines. Write-only and
 * unknown commands produce no reply; unknown commands set the bad-command bit
 * in the event register.
 *
 * <p>Behaviour is stateful: while controlling, the temperature ramps toward
 * the setpoint at the commanded ramp rate (degrees C per minute), and the flow
 * approaches the flow setpoint. A background thread calls {@link #tick()}
 * every 200 ms; tests may also call it directly.
 *
 * <p>Commands handled:
 *
 * <ul>
 *   <li>Temperature control - {@code GT s} start controlling to setpoint using
 *   the ramp rate in F register 37, {@code RR s ramp} start controlling with the
 *   given ramp rate, {@code QU} stop, {@code SDT t} set DUT temperature.
 *   <li>Readbacks - {@code QS}/{@code QSC}/{@code CSP} setpoint,
 *   {@code TP i}/{@code PT i} temperature, {@code RSA}/{@code RCS} status
 *   register, {@code REA} read-and-clear event register, {@code QEW}
 *   error/warning words, {@code QCE}, {@code QWT}.
 *   <li>Flow/pressure - {@code PSP s} flow setpoint, {@code CHF}/{@code RCF}
 *   current flow, {@code RPS} flow setpoint, {@code RIP}/{@code ROP}/
 *   {@code RTP} pressures, {@code TLP} tank level.
 *   <li>Misc - {@code SPA i v}/{@code QFA i} set/get F register, {@code QPL}
 *   heat/cool power, {@code QLP} hours and counters, {@code QVC}.
 *   <li>Identity - {@code QN}, {@code QM}, {@code QPG}, {@code QR}, {@code QV},
 *   {@code QC}, {@code *IDN?}, {@code LCT}.
 *   <li>Digital I/O - {@code QDI}, {@code QSI}, {@code RID i}, {@code ROD i},
 *   {@code RP}, {@code RTM}.
 *   <li>Accepted silently - {@code SI}, {@code UP}, {@code DP2}, {@code DS},
 *   {@code PO}, {@code PF}, {@code CLE}, {@code CES}, {@code FLO},
 *   {@code FLF}, {@code RUP}.
 * </ul>
 */
public class InTESTChillerSimulator {

    private static final Logger LOG = Logger.getLogger(InTESTChillerSimulator.class.getName());

    /** Default port the simulated chiller listens on. */
    public static final int DEFAULT_PORT = 9760;

    private static final String CRLF = "\r\n";

    /** Temperature band (C) within which the controller reports "at setpoint". */
    private static final double SETPOINT_TOLERANCE = 0.1;

    // Simulated status register bits.
    private static final int ST_ERROR = 0x01;
    private static final int ST_WARNING = 0x02;
    private static final int ST_T_CONTROL = 0x08;
    private static final int ST_AT_SETPT = 0x10;
    private static final int ST_CMPRS_ON = 0x40;

    // Simulated event register bits.
    private static final int EV_BAD_CMND = 0x04;
    private static final int EV_SETPOINT = 0x10;

    private final int requestedPort;
    /**
     * Volatile because setSerialNumber writes it without taking the lock, while connection threads
     * read it for QN.
     */
    private volatile String serialNumber;
    private volatile ServerSocket serverSocket;
    private volatile boolean running;
    private Thread acceptThread;
    private Thread tickThread;

    private final Object lock = new Object();

    // Stateful controller model -- all access guarded by lock.
    private boolean controlling;
    private double setpoint = 20.0;
    private double rampRate = 1.0; // C/min; <=0 means "go instantly"
    private double currentTemp = 20.0;
    private double flowSetpoint;
    private double currentFlow;
    private double dutTemp = 20.0; // DUT temperature, set by SDT
    private double inputPressure = 15.0;
    private double outputPressure = 25.0;
    private double tankPressure = 20.0;
    private int tankFillPercent = 85;
    /**
     * Not thread-safe on its own, so every read and write goes through fParam or setFParam under
     * lock.
     */
    private final Map<Integer, Double> fParams = new HashMap<>(); // "F" registers
    private int errorWord1, errorWord2, warningWord1, warningWord2;
    private int eventRegister;
    private String lastCommand = "";
    private long lastTickMillis;

    /** Creates a simulator that listens on {@link #DEFAULT_PORT}. */
    public InTESTChillerSimulator() {
        this(DEFAULT_PORT, "SIMCHILLER");
    }

    /**
     * Creates a simulator.
     * 
     * @param port the TCP port to listen on (0 for an ephemeral port)
     * @param serialNumber the serial number reported by {@code QN}
     */
    public InTESTChillerSimulator(int port, String serialNumber) {
        this.requestedPort = port;
        this.serialNumber = serialNumber;
        // Default F registers; F37 supplies the ramp rate used by GT.
        fParams.put(37, 1.0);
        // Initial register values. Registers never set read as 0.0 through fParam.
        fParams.put(73, 25.0);
    }

    /**
     * Starts listening. Does nothing if already running.
     * 
     * @throws IOException if the socket cannot be opened
     */
    public synchronized void start() throws IOException {
        // After stop() clears running, a later start() opens a new socket.
        if (running) {
            return;
        }
        // Backlog of 1, bound to loopback only. Port 0 picks an ephemeral port, which getPort
        // reports.
        serverSocket = new ServerSocket(requestedPort, 1, InetAddress.getByName("127.0.0.1"));
        // Set only after the socket opens. If the bind fails, running stays false and start can be
        // retried.
        running = true;
        // Resets the tick clock so the first tick does not count the time since construction.
        lastTickMillis = System.currentTimeMillis();
        acceptThread = new Thread(this::acceptLoop, "chillerSim-accept");
        acceptThread.setDaemon(true);
        acceptThread.start();
        tickThread = new Thread(this::tickLoop, "chillerSim-tick");
        tickThread.setDaemon(true);
        tickThread.start();
        LOG.log(Level.INFO, "inTEST chiller simulator listening on 127.0.0.1:{0}", String.valueOf(getPort()));
    }

    /** Stops listening and frees the socket. Safe to call more than once. */
    public synchronized void stop() {
        // Cleared before the socket is closed, so the accept failure that close causes is not
        // logged as a warning.
        running = false;
        ServerSocket s = serverSocket;
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
                LOG.log(Level.FINE, "Ignoring error closing chiller-simulator socket", e);
            }
        }
        if (tickThread != null) {
            // The interrupt wakes tickLoop from its sleep so it exits at once. The accept thread
            // is released by closing the socket. Open connections end only after their next line
            // or when the client disconnects.
            tickThread.interrupt();
        }
    }

    /**
     * @return the actual port being listened on (useful when started with port 0)
     */
    public int getPort() {
        ServerSocket s = serverSocket;
        // Before start, or with no socket, this returns the requested port, which may be 0.
        return s != null ? s.getLocalPort() : requestedPort;
    }

    private void acceptLoop() {
        while (running) {
            try {
                Socket socket = serverSocket.accept();
                // One thread per client. All clients share the same model through lock, so they
                // see the same state.
                Thread t = new Thread(() -> handleConnection(socket), "chillerSim-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (running) {
                    LOG.log(Level.WARNING, "chiller simulator accept failed", e);
                }
                return;
            }
        }
    }

    private void handleConnection(Socket socket) {
        LOG.log(Level.FINE, "chiller simulator connection from {0}", socket.getRemoteSocketAddress());
        // Try-with-resources closes the socket on end of stream or on an I/O error.
        try (Socket connection = socket) {
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
            OutputStream out = socket.getOutputStream();
            String line;
            while (running && (line = in.readLine()) != null) {
                String response = handleCommand(line);
                if (response != null) {
                    out.write(response.getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                }
            }
        } catch (IOException e) {
            LOG.log(Level.FINE, "chiller simulator connection ended", e);
        }
    }

    /**
     * Handles one command line. Package-private so tests may exercise behaviour
     * without a
     * socket.
     * 
     * @param rawLine the received line
     * @return the response, or null for an empty line, a command without a reply,
     *         or an unknown command
     */
    String handleCommand(String rawLine) {
        // Whitespace-only lines return null. They do not change lastCommand and do not set the
        // bad-command bit.
        String line = rawLine.trim();
        if (line.isEmpty()) {
            return null;
        }
        synchronized (lock) {
            // Records every non-empty line, including unknown ones. A QC command therefore reports
            // "QC" itself.
            lastCommand = line;
        }
        // Commands are matched case-sensitively on the first whitespace-separated token.
        String[] p = line.split("\\s+");
        switch (p[0]) {
            // ---- Temperature control ---------------------------------------------
            case "GT":
                // A missing argument is ignored without setting any event bit. A non-numeric one
                // parses to 0.0, so the setpoint becomes 0.
                if (p.length >= 2) {
                    // Reads F37 at the moment of the command. A later SPA 37 does not change a
                    // ramp already running.
                    startControlling(parseDouble(p[1]), fParam(37));
                }
                return null; // no reply
            case "QU":
                stopControlling();
                return null; // no reply
            case "RR":
                if (p.length >= 3) {
                    // A ramp of 0, including one that failed to parse, makes the next tick jump
                    // straight to the setpoint.
                    startControlling(parseDouble(p[1]), parseDouble(p[2]));
                }
                return null; // no reply
            case "SDT":
                if (p.length >= 2) {
                    synchronized (lock) {
                        dutTemp = parseDouble(p[1]);
                    }
                }
                return null; // no reply
            case "CSP":
                return reply(String.format("CSP %.2f", get(() -> setpoint)));

            // ---- Readbacks / identity --------------------------------------------
            case "QS":
                return reply(String.format("QS 1 %.2f", get(() -> setpoint)));
            case "QSC":
                return reply(String.format("QSC 1 %.2f", get(() -> setpoint)));
            case "TP":
                // The index is echoed back unchecked and defaults to 1 for TP and 2 for PT. Both
                // report the same currentTemp.
                return reply(String.format("TP %s %.2f", arg(p, 1, "1"), get(() -> currentTemp)));
            case "PT":
                return reply(String.format("PT %s %.2f", arg(p, 1, "2"), get(() -> currentTemp)));
            case "QN":
                return reply(serialNumber);
            case "QM":
                return reply("1");
            case "QR":
                return reply("QR -55.0 30.0");
            case "QPG":
                return reply("0");
            case "QV":
                return reply("C6");
            case "QC":
                return reply(get(() -> lastCommand));
            case "*IDN?":
                return reply("inTEST,WCPC,SIM,C6");

            // ---- Status register / event register --------------------------------
            case "RSA":
            case "RCS":
                // Two-digit uppercase hex. For example, controlling at setpoint gives
                // 0x40|0x08|0x10 = 0x58, so the reply is "RSA 58".
                return reply(String.format("%s %02X", p[0], statusRegister()));
            case "REA":
                return reply(String.format("REA %02X", readAndClearEventRegister()));
            case "QEW":
                synchronized (lock) {
                    // Returning from inside the synchronized block still releases the lock.
                    return reply(String.format("QEW %d %d %d %d", errorWord1, errorWord2, warningWord1,
                            warningWord2));
                }

            // ---- Flow / pressure --------------------------------------------------
            case "PSP":
                if (p.length >= 2) {
                    synchronized (lock) {
                        flowSetpoint = parseDouble(p[1]);
                    }
                }
                return null; // no reply
            case "CHF":
                return reply(String.format("CHF %.2f", get(() -> currentFlow)));
            case "RCF":
                return reply(String.format("RCF %.1f", get(() -> currentFlow)));
            case "RPS":
                return reply(String.format("RPS %.1f", get(() -> flowSetpoint)));
            case "RIP":
                return reply(String.format("RIP %.1f", get(() -> inputPressure)));
            case "ROP":
                return reply(String.format("ROP %.1f", get(() -> outputPressure)));
            case "RTP":
                return reply(String.format("RTP %.1f", get(() -> tankPressure)));
            case "TLP":
                return reply("TLP " + getInt(() -> tankFillPercent));

            // ---- F registers / power / hours -------------------------------------
            case "SPA":
                if (p.length >= 3) {
                    setFParam(parseInt(p[1]), parseDouble(p[2]));
                }
                return null; // no reply
            case "QFA": {
                // With no index, register 0 is read. Unparseable indices also become 0.
                int idx = p.length >= 2 ? parseInt(p[1]) : 0;
                return reply(String.format("QFA %d %.1f", idx, fParam(idx)));
            }
            case "QPL":
                int[] hc = heatCoolPercent();
                // "%%" produces a literal percent sign.
                return reply(String.format("Heat = %d%% Cool = %d%%", hc[0], hc[1]));
            case "QLP":
                // Four report lines: controller hours, compressor hours, pump hours, valve count.
                return reply("Controller Hours = 12345", "Compressor One Hours = 11000", "Pump Hours = 12000",
                        "Valve Count = 54321");
            case "QVC":
                return reply("QVC 42");

            // ---- Diagnostics -----------------------------------------------------
            case "QCE":
                return reply("QCE 0 0 0");
            case "QWT":
                return reply("QWT 0");
            case "LCT":
                return reply("LCT 0");

            // ---- Digital I/O -----------------------------------------------------
            case "QDI":
                return reply("QDI line 1", "QDI line 2");
            case "QSI":
                return reply("QSI line 1", "QSI line 2", "QSI line 3", "QSI line 4", "QSI line 5", "QSI line 6",
                        "QSI line 7");
            case "RID":
                return reply("RID " + arg(p, 1, "1") + " 00000000");
            case "ROD":
                return reply("ROD " + arg(p, 1, "1") + " 00000000");
            case "RP":
                return reply("RP 1.0 0.0 0.0 0.0");
            case "RTM":
                return reply("RTM 5");

            // ---- Accepted silently, no reply -------------------------------------
            case "SI":
            case "DP2":
            case "DS":
            case "PO":
            case "PF":
            case "CLE":
            case "CES":
            case "FLO":
            case "FLF":
            case "UP":
            case "RUP":
                return null;

            // ---- Unknown: flag in the event register, no reply -------------------
            default:
                synchronized (lock) {
                    // The bit stays set until REA reads and clears it.
                    eventRegister |= EV_BAD_CMND;
                }
                LOG.log(Level.FINE, "chiller simulator ignoring unknown command: {0}", line);
                return null;
        }
    }

    // ---- Time-based state evolution --------------------------------------------------

    private void tickLoop() {
        while (running) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                return;
            }
            tick();
        }
    }

    /** Advances the temperature and flow model by the real elapsed time. Package-private for tests. */
    void tick() {
        synchronized (lock) {
            long now = System.currentTimeMillis();
            // Elapsed time comes from the previous tick, whether that call came from tickLoop or a
            // test. Called before start(), lastTickMillis is still 0, so the model reaches its
            // targets in one step.
            double dtMillis = now - lastTickMillis;
            lastTickMillis = now;
            if (controlling) {
                // A ramp of zero or less means "go instantly".
                if (rampRate <= 0) {
                    currentTemp = setpoint;
                } else {
                    // The ramp is in C/min. At 1.0 C/min and a 200 ms tick, step = 1.0 * 200/60000
                    // ≈ 0.0033 C, so a 10 C change takes 10 minutes.
                    double step = rampRate * (dtMillis / 60000.0);
                    currentTemp = approach(currentTemp, setpoint, step);
                }
                // Snaps to the setpoint within tolerance. EV_SETPOINT is raised again on every
                // tick while at the setpoint, so it reappears after an REA clears it.
                if (Math.abs(currentTemp - setpoint) < SETPOINT_TOLERANCE) {
                    currentTemp = setpoint;
                    eventRegister |= EV_SETPOINT;
                }
            }
            // Flow tracks its setpoint at 0.5 units/s, even when not controlling. At 200 ms that
            // is 0.1 per tick.
            currentFlow = approach(currentFlow, flowSetpoint, 0.5 * (dtMillis / 1000.0));
        }
    }

    /**
     * Moves at most maxStep toward target and never overshoots. From 20 toward 10 with a step of
     * 0.5 it gives 19.5. A remaining gap of 0.3 returns 10 exactly.
     */
    private static double approach(double current, double target, double maxStep) {
        double delta = target - current;
        if (Math.abs(delta) <= maxStep) {
            return target;
        }
        return current + Math.signum(delta) * maxStep;
    }

    // ---- Derived status / counters ---------------------------------------------------

    private int statusRegister() {
        synchronized (lock) {
            int status = 0;
            if (controlling) {
                status |= ST_CMPRS_ON | ST_T_CONTROL;
                // The at-setpoint bit uses the same tolerance as tick. It is reported only while
                // controlling.
                if (Math.abs(currentTemp - setpoint) < SETPOINT_TOLERANCE) {
                    status |= ST_AT_SETPT;
                }
            }
            if (errorWord1 != 0 || errorWord2 != 0) {
                status |= ST_ERROR;
            }
            if (warningWord1 != 0 || warningWord2 != 0) {
                status |= ST_WARNING;
            }
            return status;
        }
    }

    private int readAndClearEventRegister() {
        synchronized (lock) {
            int value = eventRegister;
            // Read and clear happen under one lock, so a bit set by tick in between cannot be
            // lost.
            eventRegister = 0;
            return value;
        }
    }

    /** @return {heat%, cool%} */
    private int[] heatCoolPercent() {
        synchronized (lock) {
            // Fixed 50% in whichever direction is needed. For example, 25 C with a setpoint of 20
            // C gives heat 0 and cool 50.
            if (!controlling || Math.abs(currentTemp - setpoint) < SETPOINT_TOLERANCE) {
                return new int[] { 0, 0 };
            }
            return currentTemp > setpoint ? new int[] { 0, 50 } : new int[] { 50, 0 };
        }
    }

    // ---- State mutation helpers ------------------------------------------------------

    private void startControlling(double targetTemp, double ramp) {
        synchronized (lock) {
            controlling = true;
            // currentTemp is left as is, so the ramp starts from the present temperature.
            setpoint = targetTemp;
            rampRate = ramp;
        }
    }

    private void stopControlling() {
        synchronized (lock) {
            // Setpoint and temperature are kept. The temperature then stays where it is, while
            // flow still tracks in tick.
            controlling = false;
        }
    }

    private double fParam(int idx) {
        synchronized (lock) {
            return fParams.getOrDefault(idx, 0.0);
        }
    }

    private void setFParam(int idx, double value) {
        synchronized (lock) {
            fParams.put(idx, value);
        }
    }

    // ---- Test-observable controls ----------------------------------------------------

    /** Sets the error/warning words reported by {@code QEW} and reflected in RSA/RCS. */
    public void setErrorWords(int err1, int err2, int warn1, int warn2) {
        synchronized (lock) {
            this.errorWord1 = err1;
            this.errorWord2 = err2;
            this.warningWord1 = warn1;
            this.warningWord2 = warn2;
        }
    }

    /** Directly sets the reported current temperature (e.g. to simulate a reading). */
    public void setCurrentTemperature(double temp) {
        synchronized (lock) {
            this.currentTemp = temp;
        }
    }

    /** Sets the reported current flow. */
    public void setCurrentFlow(double flow) {
        synchronized (lock) {
            this.currentFlow = flow;
        }
    }

    /** Sets the reported chiller input pressure (PSI). */
    public void setInputPressure(double psi) {
        synchronized (lock) {
            this.inputPressure = psi;
        }
    }

    /** Sets the reported tank fill percentage. */
    public void setTankFillPercent(int percent) {
        synchronized (lock) {
            this.tankFillPercent = percent;
        }
    }

    /** Sets the reported serial number ({@code QN}). */
    public void setSerialNumber(String serial) {
        this.serialNumber = serial;
    }

    /** @return whether temperature control is active */
    public boolean isControlling() {
        synchronized (lock) {
            return controlling;
        }
    }

    /** @return the last commanded temperature setpoint */
    public double getSetpoint() {
        synchronized (lock) {
            return setpoint;
        }
    }

    /** @return the commanded ramp rate (degrees C per minute) */
    public double getRampRate() {
        synchronized (lock) {
            return rampRate;
        }
    }

    /** @return the last commanded flow setpoint */
    public double getFlowSetpoint() {
        synchronized (lock) {
            return flowSetpoint;
        }
    }

    /** @return the simulated current temperature */
    public double getCurrentTemperature() {
        synchronized (lock) {
            return currentTemp;
        }
    }

    /** @return the value of the given F register */
    public double getFParameter(int idx) {
        return fParam(idx);
    }

    /** @return the last command line received */
    public String getLastCommand() {
        synchronized (lock) {
            return lastCommand;
        }
    }

    // ---- Locked accessors ------------------------------------------------------------

    @FunctionalInterface
    private interface DoubleState {

        double get();
    }

    @FunctionalInterface
    private interface IntState {

        int get();
    }

    @FunctionalInterface
    private interface StringState {

        String get();
    }

    private double get(DoubleState s) {
        synchronized (lock) {
            return s.get();
        }
    }

    private int getInt(IntState s) {
        synchronized (lock) {
            return s.get();
        }
    }

    private String get(StringState s) {
        synchronized (lock) {
            return s.get();
        }
    }

    // ---- Reply/parse helpers ---------------------------------------------------------

    private static String reply(String... lines) {
        StringBuilder sb = new StringBuilder();
        for (String line : lines) {
            // Every line, including the last, ends in CRLF. Multi-line replies such as QLP are
            // sent as one write.
            sb.append(line).append(CRLF);
        }
        return sb.toString();
    }

    private static String arg(String[] parts, int index, String fallback) {
        return parts.length > index ? parts[index] : fallback;
    }

    private static int parseInt(String s) {
        try {
            // A malformed number becomes 0 rather than failing the command.
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static double parseDouble(String s) {
        try {
            return Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return 0.0;
        }
    }

    // ---- Standalone entry point ------------------------------------------------------

    /**
     * Runs the simulator on {@link #DEFAULT_PORT} (or the first argument, if given)
     * until interrupted.
     */
    public static void main(String[] args) throws IOException, InterruptedException {
        // Unlike command arguments, a bad port argument throws NumberFormatException here.
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        InTESTChillerSimulator sim = new InTESTChillerSimulator(port, "SIMCHILLER");
        sim.start();
        LOG.log(Level.INFO, "Press Ctrl-C to stop.");
        // Blocks forever. The simulator threads are daemons, so without this the JVM would exit at
        // once.
        Thread.currentThread().join();
    }
}
