package org.galvirio.ccs.description.groovy;

/**
 * Groovy builder that records the name of the subsystem being built.
 */
public class CCSBuilder extends GroovyComponentBuilder {

    /**
     * Static and shared by all builders, so each constructor call replaces it.
     */
    private static volatile String subsystemName = null;

    public CCSBuilder() {
        // Clears any name an earlier builder left.
        subsystemName = null;
    }

    public CCSBuilder(String subsystemName) {
        CCSBuilder.subsystemName = subsystemName;
    }

    public static String getSubsystemName() {
        return subsystemName;
    }
}
