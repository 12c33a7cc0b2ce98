package org.galvirio.ccs.utilities.sa;

/**
 * Where a console program writes its output.
 */
public interface Output {

    void print(Object value);

    void println(Object value);

    void println();

    void format(String format, Object... args);
}
