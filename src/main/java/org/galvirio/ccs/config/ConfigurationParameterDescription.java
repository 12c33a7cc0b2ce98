package org.galvirio.ccs.config;

import java.io.Serializable;

/**
 * How a configuration parameter is described, where no annotation says it: its name, its
 * category, whether it is enabled. Unset values keep those of the annotation.
 */
public class ConfigurationParameterDescription implements Serializable {

    private static final long serialVersionUID = 1L;
    private String name;
    private String category;
    private String description;
    private String units;
    private String range;
    private Boolean enabled;

    public ConfigurationParameterDescription withName(String name) {
        this.name = name;
        return this;
    }

    public ConfigurationParameterDescription withCategory(String category) {
        this.category = category;
        return this;
    }

    public ConfigurationParameterDescription withDescription(String description) {
        this.description = description;
        return this;
    }

    public ConfigurationParameterDescription withUnits(String units) {
        this.units = units;
        return this;
    }

    public ConfigurationParameterDescription withRange(String range) {
        this.range = range;
        return this;
    }

    /** A disabled parameter is neither loaded, saved nor changed. */
    public ConfigurationParameterDescription withIsEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public String getName() {
        return name;
    }

    public String getCategory() {
        return category;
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

    public boolean isEnabled() {
        return enabled == null || enabled;
    }
}
