package org.galvirio.ccs.subsystems.fcs.common;

import org.galvirio.ccs.Subsystem;
import org.galvirio.ccs.commons.annotations.Persist;
import org.galvirio.ccs.description.ComponentLookup;
import org.galvirio.ccs.description.ComponentNode;

/**
 * A count (of the runs of an action) that the agent's persistence service keeps: the counter is
 * a node of the agent's tree, its count a persisted field, written at each increment.
 */
public class PersistentCounter {

    @Persist
    private long count;

    private final Subsystem subs;
    private final String name;

    private PersistentCounter(Subsystem subs, String name) {
        this.subs = subs;
        this.name = name;
    }

    /**
     * A counter at the given path of the agent's tree, below the node of its parent path; the
     * counter already there is returned when there is one.
     */
    public static PersistentCounter newCounter(String path, Subsystem subs, String name) {
        ComponentLookup lookup = subs.getComponentLookup();
        Object there = lookup.getComponentByPath(path);
        if (there instanceof PersistentCounter) {
            return (PersistentCounter) there;
        }
        int slash = path.lastIndexOf('/');
        ComponentNode parent = slash < 0 ? lookup.getTopComponentNode() : lookup.getNodeByPath(path.substring(0, slash));
        PersistentCounter counter = new PersistentCounter(subs, name);
        lookup.addComponentNodeToLookup(parent, new ComponentNode(path.substring(slash + 1), counter));
        return counter;
    }

    public synchronized long getCount() {
        return count;
    }

    /** Adds one to the count and has the persistence service write it. */
    public void increment() {
        synchronized (this) {
            count++;
        }
        if (subs.getMessagingAccess() != null) {
            subs.getAgentPersistenceService().persistNow();
        }
    }

    @Override
    public String toString() {
        return name + "=" + getCount();
    }
}
