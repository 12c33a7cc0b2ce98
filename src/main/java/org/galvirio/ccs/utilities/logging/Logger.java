/*
 * Wraps a java.util.logging logger of the same name: the older-style methods go through at, which
 * unwraps a throwable given as the message, and every path ends in emit, which drops records below
 * the logger's level, names the calling class and method as source and hands the record on.
 * configure sets the root level once from a system property.
 */
package org.galvirio.ccs.utilities.logging;

import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * The program's logger: a named java.util.logging logger that answers both the
 * java.util.logging names (severe, warning, fine...) and the older ones (error, warn, debug,
 * fatal) that callers use.
 */
public class Logger {

    /**
     * Set by the first configure call, so later calls return at once and leave the root level as
     * it is.
     */
    private static volatile boolean configured;
    private final java.util.logging.Logger jul;

    private Logger(java.util.logging.Logger jul) {
        this.jul = jul;
    }

    public static Logger getLogger(String name) {
        return new Logger(java.util.logging.Logger.getLogger(name));
    }

    public static Logger getLogger(Class<?> cls) {
        return getLogger(cls.getName());
    }

    /** Sets the root level from the system property {@code org.galvirio.ccs.logging.level}, once. */
    public static void configure() {
        if (configured) {
            return;
        }
        configured = true;
        String level = System.getProperty("org.galvirio.ccs.logging.level");
        if (level != null) {
            // Level.parse takes a level name such as FINE or a number, and throws
            // IllegalArgumentException for text it cannot read.
            java.util.logging.Logger.getLogger("").setLevel(Level.parse(level));
        }
    }

    public String getName() {
        return jul.getName();
    }

    public void setLevel(Level level) {
        jul.setLevel(level);
    }

    public boolean isLoggable(Level level) {
        return jul.isLoggable(level);
    }

    public void log(Level level, String msg) {
        emit(level, msg, null, null);
    }

    public void log(Level level, String msg, Object param) {
        emit(level, msg, new Object[]{param}, null);
    }

    public void log(Level level, String msg, Object[] params) {
        emit(level, msg, params, null);
    }

    public void log(Level level, String msg, Throwable t) {
        emit(level, msg, null, t);
    }

    /**
     * A Throwable given as the message with no separate throwable logs its message text ("null"
     * when it has none) and is attached as thrown; any other message logs as String.valueOf, with
     * t attached as is.
     */
    private void at(Level level, Object msg, Throwable t) {
        if (msg instanceof Throwable && t == null) {
            emit(level, String.valueOf(((Throwable) msg).getMessage()), null, (Throwable) msg);
        } else {
            emit(level, String.valueOf(msg), null, t);
        }
    }

    /** Logs a record whose source is the caller of this logger. */
    private void emit(Level level, String msg, Object[] params, Throwable t) {
        // Checked before the record is built, so a filtered-out call skips the stack walk.
        if (!jul.isLoggable(level)) {
            return;
        }
        LogRecord r = new LogRecord(level, msg);
        r.setParameters(params);
        r.setThrown(t);
        r.setLoggerName(jul.getName());
        // The first frame outside this class is the code that called the logger, so records name
        // it as source rather than emit or at.
        StackWalker.getInstance().walk(s -> s.filter(f -> !f.getClassName().equals(Logger.class.getName())).findFirst())
                .ifPresent(f -> {
                    r.setSourceClassName(f.getClassName());
                    r.setSourceMethodName(f.getMethodName());
                });
        jul.log(r);
    }

    public void fatal(Object msg) { at(Level.SEVERE, msg, null); }
    public void fatal(Object msg, Throwable t) { at(Level.SEVERE, msg, t); }
    public void severe(Object msg) { at(Level.SEVERE, msg, null); }
    public void severe(Object msg, Throwable t) { at(Level.SEVERE, msg, t); }
    public void error(Object msg) { at(Level.SEVERE, msg, null); }
    public void error(Object msg, Throwable t) { at(Level.SEVERE, msg, t); }
    public void warning(Object msg) { at(Level.WARNING, msg, null); }
    public void warning(Object msg, Throwable t) { at(Level.WARNING, msg, t); }
    public void warn(Object msg) { at(Level.WARNING, msg, null); }
    public void warn(Object msg, Throwable t) { at(Level.WARNING, msg, t); }
    public void info(Object msg) { at(Level.INFO, msg, null); }
    public void info(Object msg, Throwable t) { at(Level.INFO, msg, t); }
    public void config(Object msg) { at(Level.CONFIG, msg, null); }
    public void debug(Object msg) { at(Level.FINE, msg, null); }
    public void debug(Object msg, Throwable t) { at(Level.FINE, msg, t); }
    /**
     * Hands params to the record for the formatter to fill into msg, so unlike the other debug
     * methods a Throwable given as msg is only turned into text.
     */
    public void debug(Object msg, Object... params) { emit(Level.FINE, String.valueOf(msg), params, null); }
    public void fine(Object msg) { at(Level.FINE, msg, null); }
    public void fine(Object msg, Throwable t) { at(Level.FINE, msg, t); }
    public void finer(Object msg) { at(Level.FINER, msg, null); }
    public void finest(Object msg) { at(Level.FINEST, msg, null); }
    public void finest(Object msg, Throwable t) { at(Level.FINEST, msg, t); }
}
