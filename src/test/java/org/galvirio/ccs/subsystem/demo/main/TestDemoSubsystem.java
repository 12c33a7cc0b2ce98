/*
 * Each test builds a subsystem from a description named by a string, starts its agent, waits up to
 * ten seconds for the operational phase, then shuts the agent down. The three tests differ only in
 * that name.
 */
package org.galvirio.ccs.subsystem.demo.main;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.galvirio.ccs.BootUtils;
import org.galvirio.ccs.Subsystem;
import org.galvirio.ccs.bus.states.PhaseState;
import org.galvirio.ccs.messaging.CcsTestCaseTemplate;
import org.galvirio.ccs.services.AgentStateService;

public class TestDemoSubsystem extends CcsTestCaseTemplate {

    @Test
    public void testDemoSubsystem() throws Exception {
        String pathName = "DemoSubsystem";
        // No agent runs yet, because the agent starts only at the startAgent call below.
        Subsystem s = BootUtils.getSubsystemFromFile(pathName);
        s.startAgent();
        // The wait must follow startAgent, since the state predicate checks the agent's phase.
        s.getAgentService(AgentStateService.class).waitForStatePredicate(state -> state.isInState(PhaseState.OPERATIONAL), 10, TimeUnit.SECONDS);
        s.shutdownAgent();
    }

    @Test
    public void testDemoConfigurableSubsystem() throws Exception {
        String pathName = "DemoConfigurableSubsystem";
        Subsystem s = BootUtils.getSubsystemFromFile(pathName);
        s.startAgent();
        s.getAgentService(AgentStateService.class).waitForStatePredicate(state -> state.isInState(PhaseState.OPERATIONAL), 10, TimeUnit.SECONDS);
        s.shutdownAgent();
    }

    @Test
    public void testDemoSubsystemWithMonitoring() throws Exception {
        // Same steps as the first test, with the monitoring description.
        String pathName = "DemoSubsystemWithMonitoring";
        Subsystem s = BootUtils.getSubsystemFromFile(pathName);
        s.startAgent();
        s.getAgentService(AgentStateService.class).waitForStatePredicate(state -> state.isInState(PhaseState.OPERATIONAL), 10, TimeUnit.SECONDS);
        s.shutdownAgent();
    }

}
