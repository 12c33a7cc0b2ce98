package org.galvirio.ccs.config;

/** A component that changes how some of its configuration parameters are described. */
public interface HasConfigurationParameterDescription {

    /** The description of the named parameter, or null to keep the one its annotation gives. */
    ConfigurationParameterDescription getConfigurationParameterDescription(String parName);
}
