package org.galvirio.ccs.utilities.logging;

/** Short texts of a throwable: its class and message, then its first stack frames. */
public class StackTraceFormats {

    private static volatile int depth = 1;

    /** The number of frames {@link #toString(Throwable)} writes; a negative one writes them all. */
    public static void setDepth(int frames) {
        depth = frames;
    }

    public static String toString(Throwable t) {
        return toString(t, depth);
    }

    /** The throwable and its first {@code frames} frames (all of them when negative), then its causes. */
    public static String toString(Throwable t, int frames) {
        StringBuilder sb = new StringBuilder();
        for (Throwable x = t; x != null; x = x.getCause()) {
            sb.append(x == t ? "" : "\ncaused by: ").append(x);
            StackTraceElement[] trace = x.getStackTrace();
            for (int i = 0; i < trace.length && (frames < 0 || i < frames); i++) {
                sb.append("\n\tat ").append(trace[i]);
            }
        }
        return sb.toString();
    }
}
