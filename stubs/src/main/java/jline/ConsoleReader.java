// Stand-in for the console reader of jline 1, which can't share the classpath with jline 2 (the
// same package, "jline"); it reads lines of standard input (System.in) through jline 2's console
// reader.
package jline;

import java.io.IOException;

public class ConsoleReader {

    private final jline.console.ConsoleReader reader;

    public ConsoleReader() throws IOException {
        reader = new jline.console.ConsoleReader(System.in, System.out);
    }

    /** Shows the prompt and returns the next line, or null at end of input. */
    public String readLine(String prompt) throws IOException {
        return reader.readLine(prompt);
    }
}
