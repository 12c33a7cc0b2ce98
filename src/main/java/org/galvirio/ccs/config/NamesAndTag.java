package org.galvirio.ccs.config;

import java.io.Serializable;

import org.galvirio.ccs.config.utilities.ConfigUtils;

/** A subsystem name, a configuration name and a tag; written as the base name of their files. */
public class NamesAndTag implements Serializable {

    private static final long serialVersionUID = 1L;
    private final String subsystemName;
    private final String configName;
    private final String tag;

    public NamesAndTag(String subsystemName, String configName, String tag) {
        this.subsystemName = subsystemName;
        this.configName = configName;
        this.tag = tag;
    }

    public String getSubsystemName() {
        return subsystemName;
    }

    public String getConfigName() {
        return configName;
    }

    public String getTag() {
        return tag;
    }

    /** {@link ConfigUtils#baseNameFromNames}. */
    @Override
    public String toString() {
        return ConfigUtils.baseNameFromNames(subsystemName, configName, tag);
    }
}
