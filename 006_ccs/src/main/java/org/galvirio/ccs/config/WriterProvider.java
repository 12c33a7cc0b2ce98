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
}
