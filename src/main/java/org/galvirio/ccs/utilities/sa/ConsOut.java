/*
 * Sends each Output call unchanged to the standard output stream.
 */
package org.galvirio.ccs.utilities.sa;

import java.io.PrintStream;

/**
 * Output to the console (standard output).
 */
public class ConsOut implements Output {

    /**
     * Read once at construction, so a later System.setOut does not redirect this object's output.
     */
    private final PrintStream out = System.out;

    @Override
    public void print(Object value) {
        out.print(value);
    }

    @Override
    public void println(Object value) {
        out.println(value);
    }

    @Override
    public void println() {
        out.println();
    }

    @Override
    public void format(String format, Object... args) {
        out.format(format, args);
    }
}
