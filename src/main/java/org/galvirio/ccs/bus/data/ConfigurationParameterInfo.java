/*
 * Keeps one parameter's description and its configured and current values, all as text and fixed
 * at construction. The dirty flag is given by the constructor, not worked out from the two values.
 * Its path name and text form combine component, name and values for display.
 */
package org.galvirio.ccs.bus.data;

import java.io.Serializable;

/** One configuration parameter of an agent, as it stands now. */
public class ConfigurationParameterInfo implements Serializable {

    private static final long serialVersionUID = 1L;
    private final String componentName;
    private final String parameterName;
    private final String category;
    private final String type;
    private final String description;
    private final String units;
    private final String range;
    private final boolean isFinal;
    private final String configuredValue;
    private final String currentValue;
    /**
     * Set by the caller; nothing here compares configuredValue with currentValue, so this flag and
     * the two values are only as consistent as the caller makes them.
     */
    private final boolean dirty;

    public ConfigurationParameterInfo(String componentName, String parameterName, String category, String type,
            String description, String units, String range, boolean isFinal, String configuredValue, String currentValue, boolean dirty) {
        this.componentName = componentName;
        this.parameterName = parameterName;
        this.category = category;
        this.type = type;
        this.description = description;
        this.units = units;
        this.range = range;
        this.isFinal = isFinal;
        this.configuredValue = configuredValue;
        this.currentValue = currentValue;
        this.dirty = dirty;
    }

    /** The path of the component the parameter belongs to. */
    public String getComponentName() {
        return componentName;
    }

    public String getParameterName() {
        return parameterName;
    }

    /** {@code component/parameter}, or {@code /parameter} for the top component */
    public String getPathName() {
        // The root component "/" is not doubled: parameter gain on "/" gives "/gain", and on
        // "/ccd" gives "/ccd/gain". A null componentName throws NullPointerException.
        return componentName.equals("/") ? "/" + parameterName : componentName + "/" + parameterName;
    }

    public String getCategoryName() {
        return category;
    }

    public String getType() {
        return type;
    }

    public String getDescription() {
        return description;
    }

    public String getUnits() {
        return units;
    }

    public String getRange() {
        return range;
    }

    public boolean isFinal() {
        return isFinal;
    }

    /** The value last loaded or saved. */
    public String getConfiguredValue() {
        return configuredValue;
    }

    public String getCurrentValue() {
        return currentValue;
    }

    /** Whether the current value differs from the configured one. */
    public boolean isDirty() {
        return dirty;
    }

    @Override
    public String toString() {
        // A clean parameter prints as "/ccd/gain=2"; a dirty one whose configured value is 1
        // prints as "/ccd/gain=2 (changed from 1)".
        return getPathName() + "=" + currentValue + (dirty ? " (changed from " + configuredValue + ")" : "");
    }
}
