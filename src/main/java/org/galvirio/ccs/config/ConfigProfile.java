package org.galvirio.ccs.config;

/**
 * A named set of values for the parameters of a subsystem description; the parameters it does
 * not name keep the value the description gives. A dirty profile is one changed in engineering
 * mode.
 */
public interface ConfigProfile {

    /** The id given when the profile is registered in a configuration database; 0 before. */
    long getId();

    /** The name, written {@code category:configuration}; {@code :} for the default profile. */
    String getName();

    /** The tag of the profile's description. */
    String getTag();

    String getSubsystemName();

    SubsystemDescription getSubsystemDescription();

    boolean isDirty();

    /** Sets the value of a parameter, named by its path ({@code component//parameter}). */
    void addParameterConfiguration(String parameterPath, String value);
}
