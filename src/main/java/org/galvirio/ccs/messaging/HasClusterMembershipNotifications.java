package org.galvirio.ccs.messaging;

/**
 * Objects that implement this interface are expected to generate cluster
 * membership related events and to notify interested parties about them using
 * notion more or less close to an Observable class.
 *
 */
public interface HasClusterMembershipNotifications {

    /**
     * Add a listener that will be notified of cluster membership related
     * changes.
     *
     * @param l listener to add
     */
    void addClusterMembershipListener(ClusterMembershipListener l);

    /**
     * Remove a listener that will be notified of cluster membership related
     * changes.
     *
     * @param l listener to remove
     */
    void removeClusterMembershipListener(ClusterMembershipListener l);

    /**
     * Remove all listeners.
     */
    default void clear() {
    }

    /**
     * Returns true if the class generates its own heartbeat events.
     *
     * @return true if this object generates its own heartbeats.
     */
    default boolean hasInternalHeartbeat() {
        // Implementations that do not override this report no internal heartbeat. The default
        // clear() is likewise empty, so both must be overridden for implementations that hold
        // listeners or make their own heartbeats.
        return false;
    }

}
