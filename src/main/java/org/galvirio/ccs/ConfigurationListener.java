package org.galvirio.ccs;

import org.galvirio.ccs.bus.data.ConfigurationInfo;

/** Told by the {@link ConfigurationService} after each commit of changes and each load. */
public interface ConfigurationListener {

    /** What changed the configuration. */
    enum ConfigurationOperation {
        COMMIT, LOAD
    }

    void configurationChanged(ConfigurationInfo newInfo, ConfigurationInfo oldInfo, ConfigurationOperation op);
}
