package org.galvirio.gruth.reports;

import java.util.ArrayList;
import java.util.List;

/**
 * The result reporter of the script harness that counts the lines which gave the result their
 * script asks for and keeps the lines which did not. The harness reports to the class named by
 * the system property {@code gruth.resultReporter}.
 */
public class FailsReporter {

    private static long success;
    private static final List<String> fails = new ArrayList<>();

    /** Reports one script line: {@code failure} is null when the line gave its result. */
    public static synchronized void report(String line, String failure) {
        if (failure == null) {
            success++;
        } else {
            fails.add(line + " : " + failure);
        }
    }

    public static synchronized void clear() {
        success = 0;
        fails.clear();
    }

    public static synchronized long getFails() {
        return fails.size();
    }

    public static synchronized long getSuccess() {
        return success;
    }

    public static synchronized long getNbTests() {
        return success + fails.size();
    }

    /** The failed lines, one a line. */
    public static synchronized String failsString() {
        return String.join("\n", fails);
    }
}
