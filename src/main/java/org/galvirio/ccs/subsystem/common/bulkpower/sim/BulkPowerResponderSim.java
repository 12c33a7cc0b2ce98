/*
 * Defines a worker-type subsystem named bulk-power-responder with no behaviour beyond its
 * superclass's.
 */
package org.galvirio.ccs.subsystem.common.bulkpower.sim;

import org.galvirio.ccs.Subsystem;
import org.galvirio.ccs.bus.data.AgentInfo;

/**
 * Responder-side simulation subsystem.
 */
public class BulkPowerResponderSim extends Subsystem {

    public BulkPowerResponderSim() {
        super("bulk-power-responder", AgentInfo.AgentType.WORKER);
    }
}
