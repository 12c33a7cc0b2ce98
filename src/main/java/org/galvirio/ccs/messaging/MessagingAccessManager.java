/*
 * Keeps a process-wide registry of agent messaging layers that callers add and remove, and prints
 * diagnostic details for one layer. The static copy-on-write list lets readers iterate a snapshot
 * while other threads add or remove entries.
 */
package org.galvirio.ccs.messaging;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

class MessagingAccessManager {

    /**
     * Duplicates are allowed, and remove drops only the first equal entry.
     */
    private static final List<AgentMessagingLayer> msgAccesses = new CopyOnWriteArrayList<>();
    
    static void addMessagingAccess(AgentMessagingLayer msgFact) {
        msgAccesses.add(msgFact);
    }
    static void removeMessagingAccess(AgentMessagingLayer msgFact) {
        msgAccesses.remove(msgFact);
    }
    
    static List<AgentMessagingLayer> getMessagingAccesses() {
        // Returns the live registry itself, so callers' changes alter it.
        return msgAccesses;
    }
    
    static void printMessagingAccessInfo(AgentMessagingLayer msgAccess) {
        System.out.println("MessagingAccess "+msgAccess.getAgentName());
        BusApplicationLayer layer = msgAccess.getApplicationLayer();
        System.out.println("BusApplicationLayer "+layer);
        // Walks from the agent's application layer to its bus messaging layer, then prints the
        // count and names of its locally registered agents.
        BusMessagingLayer messagingLayer = layer.getBusMessagingLayer();
        System.out.println("BusMessagingLayer "+messagingLayer);
        Set<String> localAgents = messagingLayer.getRegisteredLocalAgents();
        System.out.println("Local Agents "+localAgents.size());
        for (String agent : localAgents) {
            System.out.println("\t"+agent);
        }
    }
    
}
