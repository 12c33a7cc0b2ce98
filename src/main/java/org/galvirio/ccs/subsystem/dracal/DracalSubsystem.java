/*
 * Defines the worker agent named "Dracal", whose property and data-dictionary services are
 * injected by tree lookup. build adds nothing, and the constructor is package-private, so only
 * code in this package can create the agent.
 */
package org.galvirio.ccs.subsystem.dracal;

import org.galvirio.ccs.Subsystem;
import org.galvirio.ccs.bus.data.AgentInfo;
import org.galvirio.ccs.commons.annotations.LookupField;
import org.galvirio.ccs.framework.HasLifecycle;
import org.galvirio.ccs.services.AgentPropertiesService;
import org.galvirio.ccs.services.DataProviderDictionaryService;

public class DracalSubsystem extends Subsystem implements HasLifecycle {
    
    @LookupField(strategy=LookupField.Strategy.TREE)
    AgentPropertiesService agentPropertiesService;
       
    @LookupField(strategy=LookupField.Strategy.TREE)
    DataProviderDictionaryService dataProviderDictionaryService;
    
    DracalSubsystem() {
        super("Dracal",AgentInfo.AgentType.WORKER);
    }

    @Override
    public void build() {
    }
}
