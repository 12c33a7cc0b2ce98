/*
 * Keeps three maps in step: name to current handle, handle to its notification handle, and
 * notification handle back to handle. Handles are compared by identity, so a handle is valid only
 * while it is the one stored under its name. Removing a handle also drops its notification from
 * both directions.
 */
package org.galvirio.ccs.drivers.ads;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * The variable handles an ADSDriver holds, by name, and the notification handle of each. A
 * handle is valid only while this very object is tracked.
 */
class VarHandleTracker {

    private final Map<String, VariableHandle> byName = new HashMap<>();
    private final Map<VariableHandle, Integer> notifications = new IdentityHashMap<>();
    private final Map<Integer, VariableHandle> byNotification = new HashMap<>();

    VariableHandle getByName(String name) {
        return byName.get(name);
    }

    void add(VariableHandle vh) {
        // Replaces any earlier handle of the same name, which then becomes invalid; that handle's
        // notification entries stay until it is removed itself.
        byName.put(vh.getName(), vh);
    }

    void remove(VariableHandle vh) {
        // Drops the name entry only if it still points at this handle, so a newer handle under the
        // same name stays tracked.
        if (byName.get(vh.getName()) == vh) {
            byName.remove(vh.getName());
        }
        Integer nh = notifications.remove(vh);
        if (nh != null) {
            byNotification.remove(nh);
        }
    }

    boolean isValid(VariableHandle vh) {
        return vh != null && byName.get(vh.getName()) == vh;
    }

    Integer getNotification(VariableHandle vh) {
        return notifications.get(vh);
    }

    void addNotification(VariableHandle vh, int notificationHandle) {
        notifications.put(vh, notificationHandle);
        byNotification.put(notificationHandle, vh);
    }

    Integer removeNotification(VariableHandle vh) {
        Integer nh = notifications.remove(vh);
        if (nh != null) {
            byNotification.remove(nh);
        }
        return nh;
    }

    VariableHandle getByNotification(int notificationHandle) {
        return byNotification.get(notificationHandle);
    }

    void clear() {
        byName.clear();
        notifications.clear();
        byNotification.clear();
    }
}
