// Stand-in for the graphical console host (not available here): one value published by an agent.
package org.galvirio.ccs.gconsole.services.aggregator;

import java.util.EnumMap;
import java.util.Map;

import org.galvirio.ccs.bus.data.AgentInfo;

/**
 * A channel of an agent: a path {@code agent/local/path}, its last value and its attributes
 * (units, limits...), as the console last saw them on the status bus.
 */
public class AgentChannel {

    /** The attributes of a channel. */
    public enum Key {
        VALUE, UNITS, DESCRIPTION, FORMAT, LOW_ALARM, HIGH_ALARM, LOW_WARN, HIGH_WARN
    }

    private final String path;
    private final AgentInfo agent;
    private final Map<Key, Object> attributes = new EnumMap<>(Key.class);
    private volatile long time;

    public AgentChannel(AgentInfo agent, String localPath) {
        this.agent = agent;
        this.path = agent.getName() + "/" + localPath;
    }

    /** The full path, starting with the agent name. */
    public String getPath() {
        return path;
    }

    /** The path below the agent. */
    public String getLocalPath() {
        return path.substring(agent.getName().length() + 1);
    }

    public String getAgentName() {
        return agent.getName();
    }

    public AgentInfo getAgent() {
        return agent;
    }

    /** The last value. */
    public Object get() {
        return get(Key.VALUE);
    }

    public synchronized Object get(Key key) {
        return attributes.get(key);
    }

    /** Sets an attribute; true if it changed. */
    public synchronized boolean set(Key key, Object value) {
        Object old = value == null ? attributes.remove(key) : attributes.put(key, value);
        return value == null ? old != null : !value.equals(old);
    }

    /** The time of the last value, in milliseconds. */
    public long getTime() {
        return time;
    }

    void setTime(long time) {
        this.time = time;
    }

    @Override
    public String toString() {
        return path + "=" + get();
    }
}
