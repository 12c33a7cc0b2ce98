package org.galvirio.ccs.drivers.ads.wrapper;

import com.sun.jna.Callback;

/**
 * Callback that will allow native code to log messages via the Java logging mechanism.
 */
public interface LogCallback extends Callback {

    /**
     * JNA converts the native C string argument into msg.
     */
    void log(int level, String msg);
}
