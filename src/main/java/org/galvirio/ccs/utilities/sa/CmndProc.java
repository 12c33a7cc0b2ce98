package org.galvirio.ccs.utilities.sa;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/**
 * Processes console command lines: the first word names a command (any unambiguous prefix of
 * it), and the rest of the line goes to the dispatcher that registered the command. The
 * commands "help [command]" and "quit" (or "exit") are built in.
 */
public class CmndProc {

    /** Runs one command; returns false to end command processing. */
    public interface Dispatch {
        boolean dispatch(int code, Scanner scan);
    }

    /** A table of commands: name, code and help lines (summary, usage, argument lines). */
    public static class Command {
        final List<String> names;
        final List<Integer> codes;
        final List<String[]> helps;

        public Command(int size) {
            names = new ArrayList<>(size);
            codes = new ArrayList<>(size);
            helps = new ArrayList<>(size);
        }

        public void add(String name, int code, String[] help) {
            names.add(name);
            codes.add(code);
            helps.add(help);
        }
    }

    /** A table of names and their codes. */
    public static class Lookup {
        private final List<String> names;
        private final List<Integer> codes;

        public Lookup(int size) {
            names = new ArrayList<>(size);
            codes = new ArrayList<>(size);
        }

        public void add(String name, int code) {
            names.add(name);
            codes.add(code);
        }

        /** The name for a code, or "Unknown" when there is none. */
        public String decode(int code) {
            int ix = codes.indexOf(code);
            return ix < 0 ? "Unknown" : names.get(ix);
        }

        /** The code for a name (any case), or null when there is none. */
        public Integer encode(String name) {
            for (int j = 0; j < names.size(); j++) {
                if (names.get(j).equalsIgnoreCase(name)) {
                    return codes.get(j);
                }
            }
            return null;
        }

        public int count() {
            return names.size();
        }

        public int code(int index) {
            return codes.get(index);
        }

        public String name(int index) {
            return names.get(index);
        }
    }

    static final PrintStream out = System.out;

    private final List<Object> dispatchers = new ArrayList<>();
    private final List<Command> tables = new ArrayList<>();

    public void add(Dispatch disp, Command cmnd) {
        addTable(disp, cmnd);
    }

    void addTable(Object disp, Command cmnd) {
        dispatchers.add(disp);
        tables.add(cmnd);
    }

    /** Processes one line; returns false when command processing should end. */
    public boolean process(String line) {
        Scanner scan = new Scanner(line);
        if (!scan.hasNext()) {
            return true;
        }
        String word = scan.next();
        if (word.equalsIgnoreCase("quit") || word.equalsIgnoreCase("exit")) {
            return false;
        }
        if (word.equalsIgnoreCase("help")) {
            showHelp(scan.hasNext() ? scan.next() : null);
            return true;
        }
        int[] found = find(word);
        if (found == null) {
            return true;
        }
        return dispatch(dispatchers.get(found[0]), tables.get(found[0]), found[1], scan);
    }

    boolean dispatch(Object disp, Command table, int index, Scanner scan) {
        return ((Dispatch) disp).dispatch(table.codes.get(index), scan);
    }

    /** Returns {table, index} of the command named or abbreviated by word, or null. */
    private int[] find(String word) {
        int[] match = null;
        int nMatch = 0;
        for (int t = 0; t < tables.size(); t++) {
            List<String> names = tables.get(t).names;
            for (int j = 0; j < names.size(); j++) {
                if (names.get(j).equalsIgnoreCase(word)) {
                    return new int[]{t, j};
                }
                if (names.get(j).toLowerCase().startsWith(word.toLowerCase())) {
                    match = new int[]{t, j};
                    nMatch++;
                }
            }
        }
        if (nMatch != 1) {
            out.println(nMatch == 0 ? "Command not recognized" : "Command is ambiguous");
            return null;
        }
        return match;
    }

    private void showHelp(String word) {
        if (word == null) {
            for (Command table : tables) {
                for (int j = 0; j < table.names.size(); j++) {
                    String[] help = table.helps.get(j);
                    out.format("  %-12s %s%n", table.names.get(j), help.length > 0 ? help[0] : "");
                }
            }
            return;
        }
        int[] found = find(word);
        if (found != null) {
            String[] help = tables.get(found[0]).helps.get(found[1]);
            for (int j = 1; j < help.length; j++) {
                out.println((j == 1 ? "" : "  ") + help[j]);
            }
        }
    }

    /**
     * Scans the arguments of a command. Each character of types describes one argument: I an
     * integer, L a long, F a float, D a double, S a word; upper case for a required argument,
     * lower case for an optional one. Integers may be written in hexadecimal (0x...). The values
     * go into args; the result has bit n set when argument n was given, or is -1 (with a message)
     * when the arguments are wrong.
     */
    public static int scanArgs(Scanner scan, String types, Object[] args) {
        int found = 0;
        for (int j = 0; j < types.length(); j++) {
            char type = types.charAt(j);
            if (!scan.hasNext()) {
                if (Character.isUpperCase(type)) {
                    out.println("Missing argument " + (j + 1));
                    return -1;
                }
                continue;
            }
            String word = scan.next();
            try {
                args[j] = convert(type, word);
            } catch (NumberFormatException e) {
                out.println("Invalid argument " + (j + 1) + ": " + word);
                return -1;
            }
            found |= 1 << j;
        }
        if (scan.hasNext()) {
            out.println("Too many arguments");
            return -1;
        }
        return found;
    }

    static Object convert(char type, String word) {
        switch (Character.toUpperCase(type)) {
        case 'I':
            return (int) (long) Long.decode(word);
        case 'L':
            return Long.decode(word);
        case 'F':
            return Float.valueOf(word);
        case 'D':
            return Double.valueOf(word);
        default:
            return word;
        }
    }
}
