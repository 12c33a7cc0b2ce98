package org.galvirio.ccs.subsystem.pathfinder.data;

/**
 * Names and values of agent properties.
 */
public class PathfinderAgentProperties {
    
    /**
     * Key of the agent property whose values are the type constants below.
     */
    public static String PATHFINDER_TYPE_AGENT_PROPERTY="pathfinderType";
    
    // Agent type configuration property values.
    public static final String COMPRESSOR_TYPE = "compressorType";
    public static final String HEX_TYPE = "hexType";
    public static final String HEX_VALVE_TYPE = "hexValveType";
}
