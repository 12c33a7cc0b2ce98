package org.galvirio.ccs.config;

/** Told when a configuration database replaces a description or a profile by a newer one. */
public interface DeprecationListener {

    void subsystemDeprecating(SubsystemDescription description);

    void configProfileDeprecating(ConfigProfile profile);
}
