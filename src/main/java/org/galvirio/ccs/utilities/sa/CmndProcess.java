package org.galvirio.ccs.utilities.sa;

import java.util.Scanner;

/**
 * Processes console command lines like {@link CmndProc}, but scans each command's arguments
 * itself, from the argument types given with the command, and passes the values to the
 * dispatcher.
 */
public class CmndProcess {

    /**
     * Runs one command. Bit n of found is set when argument n was given, and args[n] then holds
     * its value. Returns false to end command processing.
     */
    public interface Dispatch {
        boolean dispatch(int code, int found, Object[] args);
    }

    /** A dispatcher that holds its own table of commands. */
    public interface CmndDisp extends Dispatch {
        Command getCommand();
    }

    /**
     * A table of commands. Each argument-type character is I (int), L (long), F (float),
     * S (word), J (int, or a name from the next of the command's lookups), K (the code of a name,
     * or of the unique start of one, from the next lookup) or E (the rest of the line); upper
     * case for a required argument, lower case for an optional one.
     */
    public static class Command extends CmndProc.Command {
        private final java.util.List<String> types;
        private final java.util.List<Lookup[]> lookups;

        public Command(int size) {
            super(size);
            types = new java.util.ArrayList<>(size);
            lookups = new java.util.ArrayList<>(size);
        }

        public void add(String name, int code, String[] help, String argTypes, Lookup[] lkups) {
            add(name, code, help);
            types.add(argTypes);
            lookups.add(lkups);
        }

        public void add(String name, int code, String[] help, String argTypes) {
            add(name, code, help, argTypes, new Lookup[0]);
        }

        public void add(String name, int code, String[] help, String argTypes, Lookup lkup) {
            add(name, code, help, argTypes, new Lookup[]{lkup});
        }
    }

    public static class Lookup extends CmndProc.Lookup {
        public Lookup(int size) {
            super(size);
        }

        /** The code for a name or, if partial, for the only name it starts; -1 when none. */
        public int encode(String name, boolean partial) {
            Integer code = encode(name);
            if (code != null) {
                return code;
            }
            int found = -1;
            for (int j = 0; partial && j < count(); j++) {
                if (name(j).toLowerCase().startsWith(name.toLowerCase())) {
                    if (found >= 0) {
                        return -1;
                    }
                    found = code(j);
                }
            }
            return found;
        }
    }

    private final CmndProc proc = new CmndProc() {
        @Override
        boolean dispatch(Object disp, CmndProc.Command table, int index, Scanner scan) {
            CmndProcess.Command cmnd = (CmndProcess.Command) table;
            String types = cmnd.types.get(index);
            Object[] args = new Object[types.length()];
            int found = scan(scan, types, cmnd.lookups.get(index), args);
            return found < 0 || ((CmndProcess.Dispatch) disp).dispatch(table.codes.get(index), found, args);
        }
    };

    public CmndProcess() {
    }

    /** A processor for the commands of a repeat in progress; it works as the other. */
    public CmndProcess(boolean repeat) {
    }

    public void add(Dispatch disp, Command cmnd) {
        proc.addTable(disp, cmnd);
    }

    public void add(CmndDisp disp) {
        add(disp, disp.getCommand());
    }

    /** Processes one line; returns false when command processing should end. */
    public boolean process(String line) {
        return proc.process(line);
    }

    private static int scan(Scanner scan, String types, Lookup[] lookups, Object[] args) {
        int found = 0;
        int nLookup = 0;
        for (int j = 0; j < types.length(); j++) {
            char type = types.charAt(j);
            char utype = Character.toUpperCase(type);
            Lookup lookup = (utype == 'J' || utype == 'K') && nLookup < lookups.length ? lookups[nLookup++] : null;
            if (!scan.hasNext()) {
                if (Character.isUpperCase(type)) {
                    CmndProc.out.println("Missing argument " + (j + 1));
                    return -1;
                }
                continue;
            }
            if (utype == 'E') {
                args[j] = scan.nextLine().trim();
            } else {
                String word = scan.next();
                Integer code = lookup != null ? lookup.encode(word) : null;
                if (utype == 'K') {
                    code = lookup == null ? -1 : lookup.encode(word, true);
                    if (code < 0) {
                        CmndProc.out.println("Invalid argument " + (j + 1) + ": " + word);
                        return -1;
                    }
                }
                try {
                    args[j] = code != null ? code : CmndProc.convert(utype == 'J' ? 'I' : utype, word);
                } catch (NumberFormatException e) {
                    CmndProc.out.println("Invalid argument " + (j + 1) + ": " + word);
                    return -1;
                }
            }
            found |= 1 << j;
        }
        if (scan.hasNext()) {
            CmndProc.out.println("Too many arguments");
            return -1;
        }
        return found;
    }
}
