package org.galvirio.ccs.bus.data;

import java.io.Serializable;
import java.util.EnumMap;
import java.util.Map;

/**
 * Describes one datum an agent publishes: its path (the key it is published under), its kind,
 * its name, and attributes such as its units or its alarm limits.
 */
public class DataProviderInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /** The kind of datum. */
    public enum Type {
        MONITORING, TRENDING, CONFIGURATION, STATE
    }

    /** The attributes a datum may have; their values are text. */
    public enum Attribute {
        DESCRIPTION, UNITS, FORMAT, TYPE, DATA_GROUP, RAFT_ID, REB_ID,
        ALARM_LOW, ALARM_HIGH, WARN_LOW, WARN_HIGH, CONFIG_MAX_LENGTH, CONFIG_CATEGORY
    }

    private final String path;
    private final Type type;
    private final String name;
    private final EnumMap<Attribute, String> attributes = new EnumMap<>(Attribute.class);

    public DataProviderInfo(String path, Type type, String name) {
        this.path = path;
        this.type = type;
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    /** The path the datum is published under. */
    public String getFullPath() {
        return path;
    }

    public Type getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public synchronized void addAttribute(Attribute attribute, String value) {
        attributes.put(attribute, value);
    }

    /** The attribute's value, or null when it has none. */
    public synchronized String getAttributeValue(Attribute attribute) {
        return attributes.get(attribute);
    }

    public synchronized Map<Attribute, String> getAttributes() {
        return new EnumMap<>(attributes);
    }

    @Override
    public String toString() {
        return path + " " + type + " " + attributes;
    }
}
