package org.galvirio.ccs.subsystem.utility.constants;

/**
 * Property keys for agents in the utility replica
 */
public class UtilityAgentProperties {

    /** Identifies the agent type in the utility trunk */
    public static final String UTIL_TRUNK_TYPE = "utilTrunkType";

    /** Identifies the agent type in the BOT CCS purge test */
    public static final String PURGE_TEST_TYPE = "purgeTestType";
    
    /** Identifies the agent type in the BOT CCS UT test */
    public static final String UT_TEST_TYPE = "utTestType";

    /** Identifies the agent type in the BOT CCS auxtel test */
    public static final String AUXTEST_TYPE = "auxtestType";

    /** Identifies the agent type in one of the MPMs */
    public static final String MPM_TYPE = "mpmType";

}
