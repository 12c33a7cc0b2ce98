/*
 * Static helper that returns the refrigGroup property read from a given agent.
 */
package org.galvirio.ccs.subsystem.refrig.data;

import org.galvirio.ccs.bus.data.AgentInfo;

public class RefrigUtils {

    public static String getGroupName(AgentInfo agent) {
        return agent.getAgentProperty("refrigGroup", "");
    }
}
