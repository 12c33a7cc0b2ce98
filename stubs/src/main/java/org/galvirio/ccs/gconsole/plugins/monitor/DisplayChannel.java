// Stand-in for the graphical console host (not available here): a channel as a monitor view shows it.
package org.galvirio.ccs.gconsole.plugins.monitor;

import java.util.ArrayList;
import java.util.List;

import org.galvirio.ccs.gconsole.services.aggregator.AgentChannel;

/**
 * What a view shows under one display path: the agent channels the filter maps there, and the
 * widget ({@link Updatable}) told of their changes.
 */
public class DisplayChannel {

    private final String path;
    private final List<AgentChannel> channels = new ArrayList<>(1);
    private volatile Updatable target;

    public DisplayChannel(String path) {
        this.path = path;
    }

    /** The display path. */
    public String getPath() {
        return path;
    }

    /** The first agent channel shown here. */
    public AgentChannel getChannel() {
        return channels.isEmpty() ? null : channels.get(0);
    }

    /** All the agent channels shown here. */
    public List<AgentChannel> getChannels() {
        return channels;
    }

    void addChannel(AgentChannel channel) {
        if (!channels.contains(channel)) {
            channels.add(channel);
        }
    }

    public Updatable getTarget() {
        return target;
    }

    public void setTarget(Updatable target) {
        this.target = target;
    }

    /** Tells the target, if any, that a value changed. */
    public void update() {
        Updatable t = target;
        if (t != null) {
            t.update(this);
        }
    }

    @Override
    public String toString() {
        return path;
    }
}
