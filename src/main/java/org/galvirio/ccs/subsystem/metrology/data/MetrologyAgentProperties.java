package org.galvirio.ccs.subsystem.metrology.data;

/**
 * Shared constants for allowed metrology agent properties.
 *
 */
public class MetrologyAgentProperties
{

    /**
     * Property specifying the kind of metrology the agent is doing.
     */
    public static final String METROLOGY_TYPE_AGENT_PROPERTY = "metrologyType";

}
