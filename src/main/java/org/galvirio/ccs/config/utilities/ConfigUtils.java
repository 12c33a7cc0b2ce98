package org.galvirio.ccs.config.utilities;

/** Names of saved configurations. */
public class ConfigUtils {

    private ConfigUtils() {
    }

    /**
     * The base name (no extension) of a saved configuration:
     * {@code <subsystem>[_<configuration>][__<tag>]}, the parts left out when empty.
     */
    public static String baseNameFromNames(String subsystemName, String configName, String tag) {
        StringBuilder b = new StringBuilder(subsystemName);
        if (configName != null && !configName.isEmpty()) {
            b.append('_').append(configName);
        }
        if (tag != null && !tag.isEmpty()) {
            b.append("__").append(tag);
        }
        return b.toString();
    }
}
