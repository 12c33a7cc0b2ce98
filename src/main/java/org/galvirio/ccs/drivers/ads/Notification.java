/*
 * Holds one change notification: its notification handle, the variable handle it belongs to, and
 * the sample bytes. The constructor sets the fields once and the getters return them.
 */
package org.galvirio.ccs.drivers.ads;

import java.nio.ByteBuffer;

/**
 * One change notification: its handle, the variable it is for and the sample data.
 */
public class Notification {

    private final int notificationHandle;
    private final VariableHandle variableHandle;
    private final ByteBuffer data;

    public Notification(final int notificationHandle, final VariableHandle variableHandle, final ByteBuffer data) {
        this.notificationHandle = notificationHandle;
        this.variableHandle = variableHandle;
        this.data = data;
    }

    public int getNotificationHandle() {
        return notificationHandle;
    }

    public VariableHandle getVariableHandle() {
        return variableHandle;
    }

    /**
     * Returns the very buffer given to the constructor, so any reads that move its position are
     * seen by every caller.
     */
    public ByteBuffer getData() {
        return data;
    }
}
