/*
 * Builds raw descriptions and profiles through the general factories and casts them to the local
 * database's types. The private constructor keeps the class from being instantiated.
 */
package org.galvirio.ccs.localdb.configdb.model;

/** {@link org.galvirio.ccs.config.Factories} for the local database's names. */
public class Factories {

    private Factories() {
    }

    public static SubsystemDescription createRawSubsystemDescription(String subsystemName, String tag, String configurationData) {
        // The cast throws ClassCastException when the general factory returns an object not of the
        // local type.
        return (SubsystemDescription) org.galvirio.ccs.config.Factories.createRawSubsystemDescription(subsystemName, tag, configurationData);
    }

    public static ConfigProfile createRawConfigProfile(SubsystemDescription description, String category, String configName) {
        return (ConfigProfile) org.galvirio.ccs.config.Factories.createRawConfigProfile(description, category, configName);
    }
}
