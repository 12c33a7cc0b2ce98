package org.galvirio.ccs.messaging;

/**
 * An mechanism to notify us when remote cluster nodes disconnect from us.
 *
 */
public interface HasClusterDisconnectionNotifications {

    /**
     * Adds a membership listener for the implementing object; we will receive
     * notifications when disconnections from the cluster are detected.
     *
     * @param listener the listener to be called when a disconnect is detected.
     */
    void addClusterMembershipListener(ClusterDisconnectionsListener listener);

    /**
     * Remove listener for the implementing object. We no-longer want
     * notifications when disconnects are found
     *
     * @param listener the listener to be removed.
     */
    void removeClusterMembershipListener(ClusterDisconnectionsListener listener);

    /**
     * Hook for implementations to clean up their listeners. The default
     * implementation does nothing.
     */
    public default void clear() {
    }
}
