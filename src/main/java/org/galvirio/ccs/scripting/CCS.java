package org.galvirio.ccs.scripting;

import org.galvirio.ccs.Agent;
import org.galvirio.ccs.bus.data.AgentInfo;

/**
 * The environment of the scripts: an agent of this process on the bus, through which a script
 * reaches the other agents.
 */
public final class CCS {

    private static Agent agent;

    private CCS() {
    }

    /** Starts the scripts' agent, when it does not run yet. */
    public static synchronized void initializeScriptingEnvironment() {
        if (agent == null) {
            agent = new Agent("ccs-scripting-" + ProcessHandle.current().pid(), AgentInfo.AgentType.CONSOLE);
            agent.startAgent();
        }
    }

    /** Stops the scripts' agent. */
    public static synchronized void shutdownScriptingEnvironment() {
        if (agent != null) {
            agent.shutdownAgent();
            agent = null;
        }
    }

    /** The scripts' agent, or null when the environment is not initialized. */
    public static synchronized Agent getAgent() {
        return agent;
    }
}
