/*
 * Runs a worker subsystem that marks itself as the bulk-power state publisher and holds a
 * BulkPowerState through the agent state service. preInit sets the publisher agent property before
 * initialisation. afterInit registers the state class. The two commands then write and read that
 * same registered state.
 */
package org.galvirio.ccs.subsystem.common.bulkpower.sim;

import org.galvirio.ccs.Subsystem;
import org.galvirio.ccs.bus.data.AgentInfo;
import org.galvirio.ccs.command.annotations.Command;
import org.galvirio.ccs.services.AgentPropertiesService;
import org.galvirio.ccs.services.AgentStateService;
import org.galvirio.ccs.subsystem.common.states.BulkPowerState;

/**
 * Publisher-side simulation subsystem. Marks itself as the bulk-power state
 * publisher, registers {@link BulkPowerState} and lets it be set and read
 * through commands.
 */
public class BulkPowerPublisherSim extends Subsystem {

    public BulkPowerPublisherSim() {
        super("bulk-power-publisher", AgentInfo.AgentType.WORKER);
    }

    @Override
    public void preInit() {
        AgentPropertiesService service = getAgentService(AgentPropertiesService.class);
        // The property is set with an empty value, so only the key's presence carries meaning
        // here.
        service.setAgentProperty("org.galvirio.ccs.subsystem.common.bulkPowerStatePublisher", "");

    }

    @Override
    public void afterInit() {
        final AgentStateService service = getAgentService(AgentStateService.class);
        service.registerState(BulkPowerState.class, "BulkPowerState", this);
    }

    /**
     * Directly set the agent's BulkPowerState.
     */
    @Command(type = Command.CommandType.ACTION)
    public void setBulkPowerState(BulkPowerState state) {
        AgentStateService service = getAgentService(AgentStateService.class);
        // Replaces the agent's current BulkPowerState; it relies on the class having been
        // registered in afterInit.
        service.updateAgentState(state);
    }

    @Command(type = Command.CommandType.QUERY)
    public BulkPowerState getBulkPowerState() {
        AgentStateService service = getAgentService(AgentStateService.class);
        // Returns whatever value the state service currently holds for the class registered in
        // afterInit.
        return service.getState(BulkPowerState.class);
    }

}
