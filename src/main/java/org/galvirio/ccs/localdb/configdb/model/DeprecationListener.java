package org.galvirio.ccs.localdb.configdb.model;

/**
 * {@link org.galvirio.ccs.config.DeprecationListener} for the local database's names: the
 * descriptions and profiles of the configuration database are all of these types.
 */
public interface DeprecationListener extends org.galvirio.ccs.config.DeprecationListener {

    void subsystemDeprecating(SubsystemDescription subsystem);

    void configProfileDeprecating(ConfigProfile confProfile);

    @Override
    default void subsystemDeprecating(org.galvirio.ccs.config.SubsystemDescription description) {
        subsystemDeprecating((SubsystemDescription) description);
    }

    @Override
    default void configProfileDeprecating(org.galvirio.ccs.config.ConfigProfile profile) {
        configProfileDeprecating((ConfigProfile) profile);
    }
}
