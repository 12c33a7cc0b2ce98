package org.galvirio.ccs.drivers.ads.wrapper;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Log by sending messages to the Java logger.
 */
public class NativeLogger implements LogCallback {

    private final Logger javaLogger;

    public NativeLogger(final Logger javaLogger) {
        this.javaLogger = javaLogger;
    }

    @Override
    public void log(final int level, final String msg) {
        // Convert the native log level to a Java log level
        Level jlevel = Level.FINER;
        if (level == 1) {
            jlevel = Level.INFO;
        } else if (level == 2) {
            jlevel = Level.WARNING;
        } else if (level == 3) {
            jlevel = Level.SEVERE;
        }
        // msg is passed as a parameter, not as the pattern, so braces in native text are not
        // parsed.
        javaLogger.log(jlevel, "{0} {1}", new Object[]{"[Native]", msg});
    }
}
