package org.galvirio.ccs.config;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Properties;

/**
 * Where saved configurations are kept: each as a properties file, named by its configuration
 * name, the tag of its description and its category (empty strings for the defaults).
 */
public interface WriterProvider {

    /** A writer to (re)write the configuration with. */
    PrintWriter getPrintWriter(String configName, String tag, String category) throws IOException;

    /** The saved configuration, or null if none was saved under these names. */
    Properties getConfigurationProperties(String configName, String tag, String category) throws IOException;

    /**
     * A writer for a configuration of the subsystem named ({@link NamesAndTag}): by default the
     * one of its configuration name, tag and category, whatever the subsystem.
     */
    default PrintWriter getPrintWriter(NamesAndTag names, String category) throws IOException {
        return getPrintWriter(names.getConfigName(), names.getTag(), category);
    }

    /** A saved configuration of the subsystem named, or null: by default the one of its configuration name, tag and category. */
    default Properties getConfigurationProperties(NamesAndTag names, String category) throws IOException {
        return getConfigurationProperties(names.getConfigName(), names.getTag(), category);
    }
}
