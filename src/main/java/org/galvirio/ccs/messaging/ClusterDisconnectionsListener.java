package org.galvirio.ccs.messaging;

import java.util.List;

/**
 * Notifies a listener when one or more cluster members have left the cluster.
 *
 */
public interface ClusterDisconnectionsListener {

    /**
     * Called when one or more cluster members are found to be disconnected from
     * the cluster
     *
     * @param members the list of disconnected members
     */
    void membersLeft(List<String> members);
}
