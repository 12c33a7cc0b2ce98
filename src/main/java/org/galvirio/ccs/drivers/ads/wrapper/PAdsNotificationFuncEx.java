package org.galvirio.ccs.drivers.ads.wrapper;

import com.sun.jna.Callback;

/**
 * Notification callback.
 *
 * This is the function pointer you specify when registering to get notified of
 * changes of a variable on the remote device. You provide a pointer to a
 * function with this signature.
 */
public interface PAdsNotificationFuncEx extends Callback {
    /**
     * Native code holds only a pointer, so keep this object reachable while registered.
     */
    void apply(AmsAddr addr, AdsNotificationHeader notification, int hUser);
}
