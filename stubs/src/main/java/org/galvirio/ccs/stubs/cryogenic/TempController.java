// Stand-in for the Cryogenic 24C temperature controller, a SCPI server on this machine (port 5000,
// where its driver looks): no controller is on the network here. It has four inputs, A to D, each
// reporting in its units (K, C, F, or S, here the kelvin scale), and four loops, each with a set
// point, a maximum set point (500 K when unset) and a source input (loop N starts on input N), both
// in the units of its source. Every input starts at the property org.galvirio.ccs.cryogenic.ambient
// (C, 20 when unset) and moves toward the set point of the first loop it is the source of, or
// toward that temperature when no loop uses it, with a time constant of 5 s. Loop set points start
// at that temperature too.
// Run it with: java -cp ... org.galvirio.ccs.stubs.cryogenic.TempController [port]
package org.galvirio.ccs.stubs.cryogenic;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.galvirio.ccs.stubs.serial.ScpiDevice;

public class TempController extends ScpiDevice {

    public static final int PORT = 5000;
    private static final double TIME_CONSTANT = 5.0;
    private static final Pattern COMMAND = Pattern.compile("(LOOP ([1-4])|INPUT ([A-D])):(\\w+)(\\?)?\\s*(.*)");

    private final double ambient = Double.parseDouble(System.getProperty("org.galvirio.ccs.cryogenic.ambient", "20")) + 273.15;
    /** Temperatures and set points in kelvin. */
    private final double[] temp = {ambient, ambient, ambient, ambient};
    private final char[] units = {'C', 'C', 'C', 'C'};
    private final double[] setPoint = {ambient, ambient, ambient, ambient};
    private final double[] maxSetPoint = {500, 500, 500, 500};
    private final int[] source = {0, 1, 2, 3};
    private long updated = System.currentTimeMillis();

    public static void main(String[] args) throws IOException {
        serve(new ServerSocket(args.length > 0 ? Integer.parseInt(args[0]) : PORT), new TempController());
    }

    /** Starts serving a new controller on a daemon thread; returns the listening socket. */
    public static ServerSocket start(int port) throws IOException {
        ServerSocket srv = new ServerSocket(port);
        TempController ctrl = new TempController();
        Thread thr = new Thread(() -> serve(srv, ctrl));
        thr.setDaemon(true);
        thr.start();
        return srv;
    }

    private static void serve(ServerSocket srv, TempController ctrl) {
        while (!srv.isClosed()) {
            try {
                Socket sock = srv.accept();
                Thread thr = new Thread(() -> {
                    try (Socket s = sock) {
                        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
                        OutputStream out = s.getOutputStream();
                        String line;
                        while ((line = in.readLine()) != null) {
                            String reply = ctrl.answer(line);
                            if (reply != null) {
                                out.write((reply + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
                                out.flush();
                            }
                        }
                    } catch (IOException e) {
                        // The client went away.
                    }
                });
                thr.setDaemon(true);
                thr.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    @Override
    protected String execute(String command) {
        update();
        if (command.equals("*OPC?")) {
            return "1";
        } else if (command.equals("*IDN?")) {
            return "Cryogenic,24C,000001,1.0";
        }
        Matcher m = COMMAND.matcher(command);
        if (!m.matches()) {
            return null;
        }
        boolean query = m.group(5) != null;
        String arg = m.group(6).trim();
        if (m.group(2) != null) {
            int loop = m.group(2).charAt(0) - '1';
            char unit = units[source[loop]];
            switch (m.group(4) + (query ? "?" : "")) {
            case "SETPT?": return format(fromKelvin(setPoint[loop], unit));
            case "SETPT": setPoint[loop] = Math.min(toKelvin(Double.parseDouble(arg), unit), maxSetPoint[loop]); return null;
            case "MAXSET?": return format(fromKelvin(maxSetPoint[loop], unit));
            case "MAXSET": maxSetPoint[loop] = toKelvin(Double.parseDouble(arg), unit); return null;
            case "SOURCE?": return String.valueOf((char) ('A' + source[loop]));
            case "SOURCE": source[loop] = arg.charAt(0) - 'A'; return null;
            default: return null;
            }
        }
        int input = m.group(3).charAt(0) - 'A';
        switch (m.group(4) + (query ? "?" : "")) {
        case "TEMP?": return format(fromKelvin(temp[input], units[input]));
        case "UNIT?": return String.valueOf(units[input]);
        case "UNITS": units[input] = arg.charAt(0); return null;
        default: return null;
        }
    }

    /** Moves each input toward its loop's set point (or the ambient) for the time gone by. */
    private void update() {
        long now = System.currentTimeMillis();
        double decay = Math.exp(-(now - updated) / 1000.0 / TIME_CONSTANT);
        updated = now;
        for (int input = 0; input < 4; input++) {
            double target = ambient;
            for (int loop = 3; loop >= 0; loop--) {
                target = source[loop] == input ? setPoint[loop] : target;
            }
            temp[input] = target + (temp[input] - target) * decay;
        }
    }

    private static double toKelvin(double value, char unit) {
        return unit == 'C' ? value + 273.15 : unit == 'F' ? (value - 32) / 1.8 + 273.15 : value;
    }

    private static double fromKelvin(double kelvin, char unit) {
        return unit == 'C' ? kelvin - 273.15 : unit == 'F' ? (kelvin - 273.15) * 1.8 + 32 : kelvin;
    }

    private static String format(double value) {
        return String.format(Locale.ROOT, "%.4f", value);
    }
}
