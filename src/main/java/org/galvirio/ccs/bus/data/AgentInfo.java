/*
 * Holds an agent's name and type as fixed identity, plus a map of text properties that may change
 * at any time and from several threads. Whether a console is graphical or scripting is read from
 * one of those properties. Equality and hashing use only name and type, so two infos for the same
 * agent compare equal even when their properties differ.
 */
package org.galvirio.ccs.bus.data;

import java.io.Serializable;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/** Who an agent on the bus is: its name, its type and its properties. */
public class AgentInfo implements Serializable, org.galvirio.ccs.bus.Agent {

    private static final long serialVersionUID = 1L;

    public enum AgentType {
        LISTENER, CONSOLE, WORKER, SERVICE, MMM, LOCK_MANAGER, MCM, OCS_BRIDGE
    }

    /** Property that tells what kind of console an agent of type CONSOLE is. */
    public static final String CONSOLE_KIND = "org.galvirio.ccs.agent.console";

    private final String name;
    private final AgentType type;
    /**
     * ConcurrentHashMap allows concurrent reads and writes but rejects null keys and values, so
     * setting a null value or looking up a null key throws NullPointerException.
     */
    private final Map<String, String> properties = new ConcurrentHashMap<>();

    public AgentInfo(String name, AgentType type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public AgentType getType() {
        return type;
    }

    /** Whether the agent is a worker or a service. */
    public boolean isAgentWorkerOrService() {
        return type == AgentType.WORKER || type == AgentType.SERVICE;
    }

    public String getAgentProperty(String key) {
        return properties.get(key);
    }

    public String getAgentProperty(String key, String defaultValue) {
        return properties.getOrDefault(key, defaultValue);
    }

    public boolean hasAgentProperty(String key) {
        return properties.containsKey(key);
    }

    public void setAgentProperty(String key, String value) {
        properties.put(key, value);
    }

    public Map<String, String> getAgentProperties() {
        // The live map is returned, not a copy, so changes made through it change this agent's
        // properties.
        return properties;
    }

    public boolean isGraphicalConsole() {
        // A CONSOLE without the property is neither graphical nor scripting; putting the constant
        // first keeps the missing value from throwing.
        return type == AgentType.CONSOLE && "graphical".equals(properties.get(CONSOLE_KIND));
    }

    public boolean isScriptingConsole() {
        return type == AgentType.CONSOLE && "scripting".equals(properties.get(CONSOLE_KIND));
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AgentInfo)) {
            return false;
        }
        AgentInfo a = (AgentInfo) o;
        // Properties are left out, so a set or map keyed by AgentInfo keeps one entry per name and
        // type.
        return Objects.equals(name, a.name) && type == a.type;
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, type);
    }

    @Override
    public String toString() {
        return name + "(" + type + ")";
    }
}
