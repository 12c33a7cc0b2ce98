/*
 * Defines a worker-type subsystem named bulk-power-consumer with no behaviour beyond its
 * superclass's.
 */
package org.galvirio.ccs.subsystem.common.bulkpower.sim;

import org.galvirio.ccs.Subsystem;
import org.galvirio.ccs.bus.data.AgentInfo;

/**
 * Consumer-side simulation subsystem.
 */
public class BulkPowerConsumerSim extends Subsystem {

    public BulkPowerConsumerSim() {
        super("bulk-power-consumer", AgentInfo.AgentType.WORKER);
    }
}
