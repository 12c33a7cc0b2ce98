// Stand-in for the driver of the inTEST chiller controller (the maker's driver can't be had): a
// client of the controller's line protocol over TCP, one command per line and CRLF-ended reply
// lines, as InTESTChillerSimulator answers it. A setting is read back until the controller
// holds it.
package org.galvirio.ccs.drivers.chiller;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.galvirio.ccs.drivers.commons.DriverException;

public class Chiller {

    /** The queries: the command sent, and how many reply lines it gets. */
    public enum Query {
        SERIAL_NO("QN"), SET_POINT("QS"), FLOW_SETPT("RPS"), TANK_P_SET("QFA 73"), TANK_PERCENT("TLP"),
        TEMPERATURE("TP 1"), PRESSURE_IN("RIP"), PRESSURE_OUT("ROP"), TANK_PRESSURE("RTP"), FLOW_RATE("RCF"),
        DEFAULT_RAMP("QFA 37"), STATUS("RSA"), ERROR_WORDS("QEW"), HEAT_COOL("QPL"), LIFETIME("QLP", 4),
        INPUTS_1("RID 1"), INPUTS_2("RID 2"), OUTPUTS_1("ROD 1");

        private final String command;
        private final int lines;

        Query(String command) {
            this(command, 1);
        }

        Query(String command, int lines) {
            this.command = command;
            this.lines = lines;
        }
    }

    /** The F registers that can be set. */
    public enum FParam {
        DEFAULT_RAMP(37), TANK_SETPOINT(73);

        private final int number;

        FParam(int number) {
            this.number = number;
        }

        public int getNumber() {
            return number;
        }
    }

    /** The bits of the status register. */
    public enum StatusRegister {
        ERROR(0x01), WARNING(0x02), T_CONTROL(0x08), AT_SETPT(0x10), CMPRS_ON(0x40);

        private final int mask;

        StatusRegister(int mask) {
            this.mask = mask;
        }

        public int getMask() {
            return mask;
        }
    }

    /** The lifetime counters: the line of the lifetime report holding each. */
    public enum Life {
        CONTROL, COMPRESSOR, PUMP, VALVE
    }

    /** The error and warning words. */
    public static class ErrorWords {

        private final int error1, error2, warning1, warning2;

        ErrorWords(int error1, int error2, int warning1, int warning2) {
            this.error1 = error1;
            this.error2 = error2;
            this.warning1 = warning1;
            this.warning2 = warning2;
        }

        public int getError1() {
            return error1;
        }

        public int getError2() {
            return error2;
        }

        public int getWarning1() {
            return warning1;
        }

        public int getWarning2() {
            return warning2;
        }
    }

    private static final int TIMEOUT_MS = 2000;
    private static final int VERIFY_TRIES = 10;
    /** The chiller reads a set value back to one decimal: 17.65 reads back as 17.7. */
    private static final double READBACK_TOLERANCE = 0.05 + 1e-9;

    private Socket socket;
    private BufferedReader in;
    private OutputStream out;

    public synchronized void open(String host, int port) throws DriverException {
        try {
            Socket s = new Socket();
            s.connect(new InetSocketAddress(host, port), TIMEOUT_MS);
            s.setSoTimeout(TIMEOUT_MS);
            socket = s;
            in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
            out = s.getOutputStream();
        } catch (IOException x) {
            throw new DriverException("Cannot connect to chiller at " + host + ":" + port + ": " + x.getMessage());
        }
    }

    public synchronized void close() throws DriverException {
        Socket s = socket;
        socket = null;
        if (s == null) {
            throw new DriverException("Connection not open");
        }
        try {
            s.close();
        } catch (IOException x) {
            throw new DriverException("Error closing chiller connection: " + x.getMessage());
        }
    }

    private void send(String command) throws DriverException {
        if (socket == null) {
            throw new DriverException("Connection not open");
        }
        try {
            out.write((command + "\r\n").getBytes(StandardCharsets.US_ASCII));
            out.flush();
        } catch (IOException x) {
            throw new DriverException("Error sending " + command + ": " + x.getMessage());
        }
    }

    private synchronized String[] query(String command, int lines) throws DriverException {
        send(command);
        String[] reply = new String[lines];
        try {
            for (int j = 0; j < lines; j++) {
                reply[j] = in.readLine();
                if (reply[j] == null) {
                    throw new DriverException("Chiller closed the connection");
                }
            }
        } catch (IOException x) {
            throw new DriverException("No reply to " + command + ": " + x.getMessage());
        }
        return reply;
    }

    /** The reply to a query, its lines joined by newlines. */
    public String queryChiller(Query q) throws DriverException {
        return String.join("\n", query(q.command, q.lines));
    }

    private double number(Query q) throws DriverException {
        String reply = queryChiller(q);
        String[] words = reply.trim().split("\\s+");
        try {
            return Double.parseDouble(words[words.length - 1]);
        } catch (NumberFormatException x) {
            throw new DriverException("Invalid reply to " + q.command + ": " + reply);
        }
    }

    public double getTemperature(Query q) throws DriverException {
        return number(q);
    }

    public double getFlow(Query q) throws DriverException {
        return number(q);
    }

    public double getPressure(Query q) throws DriverException {
        return number(q);
    }

    public double getFill(Query q) throws DriverException {
        return number(q);
    }

    public double getParam(FParam p) throws DriverException {
        String[] words = query("QFA " + p.number, 1)[0].trim().split("\\s+");
        return parse(words[words.length - 1]);
    }

    /** Starts controlling to the set point, at the default ramp rate. */
    public synchronized void setTemperature(double temp) throws DriverException {
        send(format("GT %.2f", temp));
        verify(Query.SET_POINT, temp);
    }

    /** Starts controlling to the set point, at the given ramp rate (C/min). */
    public synchronized void setTemperatureWithRamp(double temp, double ramp) throws DriverException {
        send(format("RR %.2f %.3f", temp, ramp));
        verify(Query.SET_POINT, temp);
    }

    public synchronized void quitControl() throws DriverException {
        send("QU");
    }

    public synchronized void setFlow(double flow) throws DriverException {
        send(format("PSP %.2f", flow));
        verify(Query.FLOW_SETPT, flow);
    }

    public synchronized void setParamCommand(FParam p, double value) throws DriverException {
        send(format("SPA %d %.3f", p.number, value));
        for (int j = 0; j < VERIFY_TRIES; j++) {
            if (Math.abs(getParam(p) - value) <= READBACK_TOLERANCE) {
                return;
            }
        }
        throw new DriverException("Parameter F" + p.number + " did not take value " + value);
    }

    private void verify(Query q, double value) throws DriverException {
        for (int j = 0; j < VERIFY_TRIES; j++) {
            if (Math.abs(number(q) - value) <= READBACK_TOLERANCE) {
                return;
            }
        }
        throw new DriverException(q + " did not take value " + value);
    }

    public int getStatusReg() throws DriverException {
        String[] words = queryChiller(Query.STATUS).trim().split("\\s+");
        try {
            return Integer.parseInt(words[words.length - 1], 16);
        } catch (NumberFormatException x) {
            throw new DriverException("Invalid status reply: " + String.join(" ", words));
        }
    }

    public ErrorWords getErrorWords() throws DriverException {
        String[] w = queryChiller(Query.ERROR_WORDS).trim().split("\\s+");
        if (w.length < 5) {
            throw new DriverException("Invalid error words reply: " + String.join(" ", w));
        }
        return new ErrorWords((int) parse(w[1]), (int) parse(w[2]), (int) parse(w[3]), (int) parse(w[4]));
    }

    /** The heating and cooling power, in percent. */
    public double[] getHeatCool() throws DriverException {
        String reply = queryChiller(Query.HEAT_COOL);
        String[] w = reply.replace("%", "").split("\\s+");
        if (w.length < 6) {
            throw new DriverException("Invalid heat/cool reply: " + reply);
        }
        return new double[]{parse(w[2]), parse(w[5])};
    }

    /** A lifetime counter: hours, or the valve count. */
    public double getLifetime(Life life) throws DriverException {
        String line = query(Query.LIFETIME.command, Query.LIFETIME.lines)[life.ordinal()];
        return parse(line.substring(line.indexOf('=') + 1));
    }

    /** The digital lines of an input or output query, as a number (bit 0 the last digit). */
    public int getDigital(Query q) throws DriverException {
        String[] w = queryChiller(q).trim().split("\\s+");
        try {
            return Integer.parseInt(w[w.length - 1], 2);
        } catch (NumberFormatException x) {
            throw new DriverException("Invalid digital reply: " + String.join(" ", w));
        }
    }

    /** Clears the controller's latched errors. */
    public synchronized void clearErrors() throws DriverException {
        send("CLE");
    }

    private static double parse(String s) throws DriverException {
        try {
            return Double.parseDouble(s.trim());
        } catch (NumberFormatException x) {
            throw new DriverException("Invalid number in reply: " + s);
        }
    }

    private static String format(String fmt, Object... args) {
        return String.format(Locale.ROOT, fmt, args);
    }
}
