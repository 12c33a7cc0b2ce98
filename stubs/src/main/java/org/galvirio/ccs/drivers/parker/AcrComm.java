// Stand-in for the Parker ACR motion controller of a shutter blade set, which its driver reaches
// over Ethernet: no controller and no network are used here. The controller named by the node is
// wired, as parker-acr.properties says, to an I/O card of the Iocard stand-in: the blade set's
// Hall sensors on the lines of one port, the capture input on one output line.
//
// It keeps its parameters (user parameters P0-P255 and the others), its bits, and the programs,
// local variables and arrays of PROG0-PROG7. Command lines run at once; between PROGRAM and ENDP
// they are stored in the current program, which RUN starts. INH waits for a bit (a negative
// number: for it to clear). The controller's clock runs in steps of 1 ms, catching up with the
// time: each step moves axis 0, captures, samples, sets the Hall lines and then runs the running
// programs until each waits, so that they keep time with the axis. JOG INC starts a move
// of that many units (P12375 encoder pulses per unit, velocity P12348, acceleration P12349, both in
// units) along a trapezoid, with bit 792 set while it moves. P6144 is the encoder, P6916 the
// clock (ms), P4096+n the bits 32n to 32n+31. Armed by INTCAP (mode 10: on a rising edge of the
// capture input, 14: on a falling one), a capture keeps the encoder in P12292 and sets bit 777.
// While bit 104 is set, sampling starts when the SAMP TRG bit is set: every P6915 ms each SAMP
// channel stores its source parameter in its base array, until the arrays are full; then bit 104
// clears. The blade travels 760 mm from encoder 0 toward negative counts; 4 Hall sensors (the
// port's bits 0 to 3) each see 9 magnets 5 mm wide, evenly from 10 mm to 750 mm of the travel.
// Like a controller that stays powered, it keeps its axis across program starts: the position a
// move ends at (the controller finishes a move by itself) is kept, as the move starts, in
// acr-<node>.position in the configuration directory, and read when the controller is opened (at
// first the axis is at encoder 0).
package org.galvirio.ccs.drivers.parker;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.galvirio.ccs.bootstrap.BootstrapResourceUtils;
import org.galvirio.ccs.stubs.iocard.IocardLines;

public class AcrComm {

    private static final int SENSORS = 4, MAGNETS = 9;
    private static final double MAGNET_OFFSET = 10, MAGNET_WIDTH = 5;
    private static final double MAGNET_SPACING = (760 - 2 * MAGNET_OFFSET - MAGNET_WIDTH) / (SENSORS * MAGNETS - 1);
    private static final Pattern TOKEN = Pattern.compile("\\s*(\\d+(?:\\.\\d*)?(?:[eE][-+]?\\d+)?|lv\\d+|p\\d*|[-+()=])");
    /** The command patterns, compiled once: the clock's steps match them every millisecond. */
    private static final Map<String, Pattern> PATTERNS = new ConcurrentHashMap<>();

    private final int card, hallPort, capturePort, captureLine;
    private final File positionFile;
    private final long clockStart = System.nanoTime();
    private double time;
    private final Map<Integer, Double> parms = new HashMap<>();
    private final BitSet bits = new BitSet();
    private final Program[] programs = new Program[8];
    private int current;
    private boolean storing;

    private double position;
    private double moveFrom, moveDistance, moveStart, accelTime, cruiseTime, velocity, acceleration;
    private boolean moving;
    private int hallState;
    private double hallPosition;

    private int captureMode, captureLevel;
    private final Map<Integer, Object> sampleBases = new TreeMap<>();
    private final Map<Integer, Integer> sampleSources = new HashMap<>();
    private int sampleTrigger, sampleCount;
    private double nextSample = -1;

    public AcrComm(String node, boolean open) {
        Properties wiring = new Properties();
        try (InputStream in = AcrComm.class.getResourceAsStream("/parker-acr.properties")) {
            wiring.load(in);
        } catch (IOException | NullPointerException e) {
            throw new IllegalStateException("parker-acr.properties not found", e);
        }
        String[] w = wiring.getProperty(node, "").trim().split("\\s+");
        if (w.length != 4) {
            throw new IllegalArgumentException("No ACR controller at " + node);
        }
        card = Integer.decode(w[0]);
        hallPort = Integer.parseInt(w[1]);
        capturePort = Integer.parseInt(w[2]);
        captureLine = Integer.parseInt(w[3]);
        positionFile = new File(BootstrapResourceUtils.getConfigDirectory(), "acr-" + node + ".position");
        try {
            if (positionFile.exists()) {
                position = Double.parseDouble(Files.readString(positionFile.toPath()).trim());
            }
        } catch (IOException | NumberFormatException e) {
            throw new IllegalStateException("Cannot read " + positionFile, e);
        }
        for (int j = 0; j < programs.length; j++) {
            programs[j] = new Program();
        }
        Thread clock = new Thread(() -> {
            while (true) {
                steps();
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "acr-" + node);
        clock.setDaemon(true);
        clock.start();
    }

    public void sendStr(String command, int timeout) {
        execute(command.trim());
    }

    public synchronized int getIntParm(int parm) {
        return (int) (long) parm(parm);
    }

    public synchronized float getFloatParm(int parm) {
        return (float) parm(parm);
    }

    public synchronized void setFloatParm(int parm, float value) {
        parms.put(parm, (double) value);
    }

    public synchronized void setBit(int bit) {
        bits.set(bit);
    }

    public synchronized void clearBit(int bit) {
        bits.clear(bit);
    }

    public synchronized int getBit(int bit) {
        return bits.get(bit) ? 1 : 0;
    }

    /**
     * Reads local variables LV(index) on of a program; gives the number read.
     */
    public synchronized int getVars(int prog, int index, int count, int[] values) {
        double[] lv = programs[prog].lv;
        int n = Math.max(0, Math.min(count, lv.length - index));
        for (int j = 0; j < n; j++) {
            values[j] = (int) lv[index + j];
        }
        return n;
    }

    /**
     * Reads elements index on of the integer array LA(array) of a program; gives the number read.
     */
    public synchronized int getVars(int prog, int array, int index, int count, int[] values) {
        int[] a = array < programs[prog].la.length ? (int[]) programs[prog].la[array] : null;
        int n = a == null ? 0 : Math.max(0, Math.min(count, a.length - index));
        for (int j = 0; j < n; j++) {
            values[j] = a[index + j];
        }
        return n;
    }

    /**
     * Reads elements index on of the floating point array SA(array) of a program; gives the
     * number read.
     */
    public synchronized int getVars(int prog, int array, int index, int count, float[] values) {
        float[] a = array < programs[prog].sa.length ? (float[]) programs[prog].sa[array] : null;
        int n = a == null ? 0 : Math.max(0, Math.min(count, a.length - index));
        for (int j = 0; j < n; j++) {
            values[j] = a[index + j];
        }
        return n;
    }

    public synchronized int setUserParms(int first, double[] values, int count) {
        int n = Math.max(0, Math.min(count, 256 - first));
        for (int j = 0; j < n; j++) {
            parms.put(first + j, values[j]);
        }
        return n;
    }

    private static class Program {

        final List<String> lines = new ArrayList<>();
        List<String> code = new ArrayList<>();
        double[] lv = new double[0];
        Object[] la = new Object[0], sa = new Object[0];
        boolean running;
        int pc;
        double wakeTime = -1;
    }

    private double parm(int parm) {
        if (parm == 6144) {
            return Math.round(position);
        }
        if (parm == 6916) {
            return Math.floor(time * 1000);
        }
        if (parm >= 4096 && parm < 4096 + 512) {
            long word = 0;
            for (int j = 0; j < 32; j++) {
                word |= bits.get(32 * (parm - 4096) + j) ? 1L << j : 0;
            }
            return word;
        }
        return parms.getOrDefault(parm, 0.0);
    }

    private synchronized void execute(String line) {
        Matcher m;
        if (!storing && (m = match("inh (.+)", line)) != null) {
            int bit = (int) eval(m.group(1), null);
            while (!holds(bit)) {
                try {
                    wait(10);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        } else if (!storing && (m = match("dwl (.+)", line)) != null) {
            try {
                wait((long) (1000 * eval(m.group(1), null)));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        } else {
            executeLocked(line, null);
        }
    }

    private boolean holds(int bit) {
        return bit < 0 ? !bits.get(-bit) : bits.get(bit);
    }

    private void executeLocked(String line, Program prog) {
        Matcher m;
        if (storing && prog == null) {
            if (line.equals("endp")) {
                storing = false;
            } else if (line.equals("clear")) {
                programs[current].lines.clear();
            } else {
                programs[current].lines.add(line);
            }
        } else if ((m = match("prog(\\d)", line)) != null) {
            current = Integer.parseInt(m.group(1));
        } else if (line.equals("program")) {
            storing = true;
        } else if ((m = match("run prog(\\d)", line)) != null) {
            Program p = programs[Integer.parseInt(m.group(1))];
            p.code = new ArrayList<>(p.lines);
            p.pc = 0;
            p.wakeTime = -1;
            p.running = true;
        } else if ((m = match("halt prog(\\d)", line)) != null) {
            programs[Integer.parseInt(m.group(1))].running = false;
        } else if (match("sys|clear|attach .*|halt all|new all|dim (def|p|prog\\d)\\(.*|axis ?0 (on|off|drive (on|off)|hldec .*|sldec .*|slm .*|jog homvf .*)", line) != null) {
            // configuration that changes nothing here
        } else if ((m = match("(set|clr) (.+)", line)) != null) {
            bits.set((int) eval(m.group(2), prog), m.group(1).equals("set"));
        } else if ((m = match("dim lv\\((.+)\\)", line)) != null) {
            prog.lv = new double[(int) eval(m.group(1), prog)];
        } else if ((m = match("dim (la|sa)(\\d+|\\(.+?\\))\\((.+)\\)", line)) != null) {
            Object[] arrays = m.group(1).equals("la") ? prog.la : prog.sa;
            int size = (int) eval(m.group(3), prog);
            arrays[(int) eval(m.group(2), prog)] = m.group(1).equals("la") ? new int[size] : new float[size];
        } else if ((m = match("dim (la|sa)\\((.+)\\)", line)) != null) {
            Object[] arrays = new Object[(int) eval(m.group(2), prog)];
            if (m.group(1).equals("la")) {
                prog.la = arrays;
            } else {
                prog.sa = arrays;
            }
        } else if (line.equals("samp clear")) {
            sampleBases.clear();
            sampleSources.clear();
            nextSample = -1;
        } else if ((m = match("samp\\((.+?)\\) base (la|sa)\\((.+)\\)", line)) != null) {
            sampleBases.put((int) eval(m.group(1), prog), (m.group(2).equals("la") ? prog.la : prog.sa)[(int) eval(m.group(3), prog)]);
        } else if ((m = match("samp\\((.+?)\\) src p\\((.+)\\)", line)) != null) {
            sampleSources.put((int) eval(m.group(1), prog), (int) eval(m.group(2), prog));
        } else if ((m = match("samp trg (.+)", line)) != null) {
            sampleTrigger = (int) eval(m.group(1), prog);
        } else if ((m = match("intcap axis ?0 (.+)", line)) != null) {
            captureMode = m.group(1).equals("off") ? 0 : (int) eval(m.group(1), prog);
            captureLevel = captureInput();
            bits.clear(777);
        } else if ((m = match("if \\((.+)\\) then (.+)", line)) != null) {
            if (eval(m.group(1), prog) != 0) {
                executeLocked(m.group(2), prog);
            }
        } else if ((m = match("axis ?0 jog inc (.+)", line)) != null) {
            startMove(eval(m.group(1), prog) * parm(12375));
        } else if ((m = match("p(\\d+) = (.+)", line)) != null) {
            parms.put(Integer.parseInt(m.group(1)), eval(m.group(2), prog));
        } else if ((m = match("lv(\\d+) = (.+)", line)) != null) {
            prog.lv[Integer.parseInt(m.group(1))] = eval(m.group(2), prog);
        } else if ((m = match("(la|sa)(\\d+)\\((.+)\\) = (.+)", line)) != null) {
            int index = (int) eval(m.group(3), prog);
            double value = eval(m.group(4), prog);
            if (m.group(1).equals("la")) {
                ((int[]) prog.la[Integer.parseInt(m.group(2))])[index] = (int) value;
            } else {
                ((float[]) prog.sa[Integer.parseInt(m.group(2))])[index] = (float) value;
            }
        } else {
            throw new IllegalArgumentException("Unknown ACR command: " + line);
        }
    }

    private static Matcher match(String pattern, String line) {
        Matcher m = PATTERNS.computeIfAbsent(pattern, Pattern::compile).matcher(line);
        return m.matches() ? m : null;
    }

    /**
     * Runs a program from where it is, with its FOR/NEXT and WHILE/WEND loops, until it waits
     * (INH, DWL), ends or stops on an error.
     */
    private void advance(Program prog) {
        try {
            for (int n = 0; prog.running && n < 10000; n++, prog.pc++) {
                if (prog.pc >= prog.code.size()) {
                    prog.running = false;
                    return;
                }
                String line = prog.code.get(prog.pc);
                Matcher m;
                if ((m = match("inh (.+)", line)) != null) {
                    if (!holds((int) eval(m.group(1), prog))) {
                        return;
                    }
                } else if ((m = match("dwl (.+)", line)) != null) {
                    if (prog.wakeTime < 0) {
                        prog.wakeTime = time + eval(m.group(1), prog);
                    }
                    if (time < prog.wakeTime) {
                        return;
                    }
                    prog.wakeTime = -1;
                } else if ((m = match("for lv(\\d+) = (.+) to (.+) step (.+)", line)) != null) {
                    prog.lv[Integer.parseInt(m.group(1))] = eval(m.group(2), prog);
                    if (!loops(m, prog)) {
                        prog.pc = block(prog.code, prog.pc, 1);
                    }
                } else if (line.equals("next")) {
                    int start = block(prog.code, prog.pc, -1);
                    m = match("for lv(\\d+) = (.+) to (.+) step (.+)", prog.code.get(start));
                    prog.lv[Integer.parseInt(m.group(1))] += eval(m.group(4), prog);
                    if (loops(m, prog)) {
                        prog.pc = start;
                    }
                } else if ((m = match("while \\((.+)\\)", line)) != null) {
                    if (eval(m.group(1), prog) == 0) {
                        prog.pc = block(prog.code, prog.pc, 1);
                    }
                } else if (line.equals("wend")) {
                    prog.pc = block(prog.code, prog.pc, -1) - 1;
                } else {
                    executeLocked(line, prog);
                }
            }
        } catch (RuntimeException e) {
            prog.running = false;
            System.err.println("ACR program stopped: " + e);
        }
    }

    private boolean loops(Matcher forLine, Program prog) {
        double value = prog.lv[Integer.parseInt(forLine.group(1))];
        double end = eval(forLine.group(3), prog);
        return eval(forLine.group(4), prog) > 0 ? value <= end : value >= end;
    }

    /**
     * The line that closes (direction 1) or opens (-1) the loop opened or closed at line pc.
     */
    private static int block(List<String> lines, int pc, int direction) {
        int depth = 0;
        for (int j = pc; j >= 0 && j < lines.size(); j += direction) {
            String l = lines.get(j);
            depth += l.startsWith("for ") || l.startsWith("while ") ? direction : l.equals("next") || l.equals("wend") ? -direction : 0;
            if (depth == 0) {
                return j;
            }
        }
        throw new IllegalArgumentException("Unmatched loop at: " + lines.get(pc));
    }

    /**
     * Evaluates an expression of numbers, parameters (P6144, P(expression)), local variables,
     * parentheses, + and -, and = (1 when equal, else 0).
     */
    private double eval(String text, Program prog) {
        List<String> tokens = new ArrayList<>();
        Matcher m = TOKEN.matcher(text);
        int end = 0;
        while (m.find() && m.start() == end) {
            tokens.add(m.group(1));
            end = m.end();
        }
        if (end != text.length()) {
            throw new IllegalArgumentException("Invalid expression: " + text);
        }
        int[] at = {0};
        double value = comparison(tokens, at, prog);
        if (at[0] != tokens.size()) {
            throw new IllegalArgumentException("Invalid expression: " + text);
        }
        return value;
    }

    private double comparison(List<String> tokens, int[] at, Program prog) {
        double value = sum(tokens, at, prog);
        if (at[0] < tokens.size() && tokens.get(at[0]).equals("=")) {
            at[0]++;
            return value == sum(tokens, at, prog) ? 1 : 0;
        }
        return value;
    }

    private double sum(List<String> tokens, int[] at, Program prog) {
        double value = term(tokens, at, prog);
        while (at[0] < tokens.size() && (tokens.get(at[0]).equals("+") || tokens.get(at[0]).equals("-"))) {
            boolean plus = tokens.get(at[0]++).equals("+");
            double t = term(tokens, at, prog);
            value = plus ? value + t : value - t;
        }
        return value;
    }

    private double term(List<String> tokens, int[] at, Program prog) {
        String t = tokens.get(at[0]++);
        if (t.equals("-")) {
            return -term(tokens, at, prog);
        }
        if (t.equals("(") || t.equals("p")) {
            if (t.equals("p") && !tokens.get(at[0]++).equals("(")) {
                throw new IllegalArgumentException("Invalid parameter");
            }
            double value = comparison(tokens, at, prog);
            if (!tokens.get(at[0]++).equals(")")) {
                throw new IllegalArgumentException("Missing )");
            }
            return t.equals("p") ? parm((int) value) : value;
        }
        if (t.startsWith("lv")) {
            return prog.lv[Integer.parseInt(t.substring(2))];
        }
        if (t.startsWith("p")) {
            return parm(Integer.parseInt(t.substring(1)));
        }
        return Double.parseDouble(t);
    }

    /**
     * Starts a move of axis 0 by that many encoder counts.
     */
    private void startMove(double counts) {
        double ppu = parm(12375);
        moveFrom = position;
        moveDistance = counts;
        moveStart = time;
        velocity = parm(12348) * ppu;
        acceleration = parm(12349) * ppu;
        double d = Math.abs(counts);
        if (velocity <= 0 || acceleration <= 0) {
            accelTime = cruiseTime = 0;
        } else {
            velocity = Math.min(velocity, Math.sqrt(d * acceleration));
            accelTime = velocity / acceleration;
            cruiseTime = d / velocity - accelTime;
        }
        moving = true;
        bits.set(792);
        keepPosition(position + counts);
    }

    private int captureInput() {
        return IocardLines.output(card, capturePort) >> captureLine & 1;
    }

    /**
     * The Hall lines at that encoder position: the bit of the sensor whose magnet is there, if any.
     */
    private int hallState(double counts) {
        double mm = -counts / parm(12375);
        int k = (int) Math.floor((mm - MAGNET_OFFSET) / MAGNET_SPACING);
        boolean on = k >= 0 && k < SENSORS * MAGNETS && mm - MAGNET_OFFSET - k * MAGNET_SPACING < MAGNET_WIDTH;
        return on ? 1 << (k / MAGNETS) : 0;
    }

    /**
     * Runs the clock's steps up to now.
     */
    private synchronized void steps() {
        double now = (System.nanoTime() - clockStart) * 1e-9;
        while (time + 0.001 <= now) {
            time += 0.001;
            step(time);
        }
        notifyAll();
    }

    /**
     * One step of the clock: the move, the capture, the sampling, the Hall sensors, the programs.
     */
    private void step(double t) {
        if (moving) {
            double s = t - moveStart, total = 2 * accelTime + cruiseTime, d = Math.abs(moveDistance), done;
            if (s >= total) {
                done = d;
                moving = false;
                bits.clear(792);
            } else if (s < accelTime) {
                done = acceleration * s * s / 2;
            } else if (s < accelTime + cruiseTime) {
                done = acceleration * accelTime * accelTime / 2 + velocity * (s - accelTime);
            } else {
                done = d - acceleration * (total - s) * (total - s) / 2;
            }
            position = moveFrom + Math.signum(moveDistance) * done;
        }
        if (captureMode != 0) {
            int level = captureInput();
            if (level != captureLevel && (level == 1) == (captureMode == 10)) {
                parms.put(12292, (double) Math.round(position));
                bits.set(777);
                captureMode = 0;
            }
            captureLevel = level;
        }
        if (bits.get(104) && nextSample < 0 && bits.get(sampleTrigger)) {
            nextSample = t;
            sampleCount = 0;
        }
        while (nextSample >= 0 && t >= nextSample) {
            boolean full = !bits.get(104);
            for (Map.Entry<Integer, Object> e : sampleBases.entrySet()) {
                double value = parm(sampleSources.getOrDefault(e.getKey(), 0));
                if (e.getValue() instanceof int[] && sampleCount < ((int[]) e.getValue()).length) {
                    ((int[]) e.getValue())[sampleCount] = (int) (long) value;
                } else if (e.getValue() instanceof float[] && sampleCount < ((float[]) e.getValue()).length) {
                    ((float[]) e.getValue())[sampleCount] = (float) value;
                } else {
                    full = true;
                }
            }
            sampleCount++;
            nextSample += Math.max(1, parm(6915)) / 1000;
            if (full || sampleCount >= sampleSize()) {
                nextSample = -1;
                bits.clear(104);
            }
        }
        if (parm(12375) > 0 && position != hallPosition) {
            double ppu = parm(12375), direction = Math.signum(position - hallPosition);
            List<Double> edges = new ArrayList<>();
            for (int k = 0; k < SENSORS * MAGNETS; k++) {
                for (double mm : new double[]{MAGNET_OFFSET + k * MAGNET_SPACING, MAGNET_OFFSET + k * MAGNET_SPACING + MAGNET_WIDTH}) {
                    double edge = -mm * ppu;
                    if ((edge - hallPosition) * direction > 0 && (position - edge) * direction >= 0) {
                        edges.add(edge);
                    }
                }
            }
            edges.sort((a, b) -> Double.compare(a * direction, b * direction));
            edges.add(position);
            for (double edge : edges) {
                int state = hallState(edge + direction * 1e-3);
                if (state != hallState) {
                    hallState = state;
                    IocardLines.input(card, hallPort, state);
                }
            }
            hallPosition = position;
        }
        for (Program prog : programs) {
            advance(prog);
        }
    }

    private void keepPosition(double at) {
        try {
            positionFile.getParentFile().mkdirs();
            Files.writeString(positionFile.toPath(), Double.toString(at));
        } catch (IOException e) {
            System.err.println("ACR position not kept: " + e);
        }
    }

    private int sampleSize() {
        int size = Integer.MAX_VALUE;
        for (Object base : sampleBases.values()) {
            size = Math.min(size, base instanceof int[] ? ((int[]) base).length : ((float[]) base).length);
        }
        return size;
    }
}
