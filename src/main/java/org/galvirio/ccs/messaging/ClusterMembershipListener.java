package org.galvirio.ccs.messaging;

import java.util.List;

/** Told when members join or leave the transport's cluster. */
public interface ClusterMembershipListener extends ClusterDisconnectionsListener {

    /**
     * @param members the names of the members that joined
     * @param initial true for the members already there when this one connected
     */
    void membersJoined(List<String> members, boolean initial);
}
