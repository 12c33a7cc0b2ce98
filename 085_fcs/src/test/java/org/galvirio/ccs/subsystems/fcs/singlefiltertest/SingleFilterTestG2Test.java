package org.galvirio.ccs.subsystems.fcs.singlefiltertest;

import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.galvirio.ccs.Agent;
import org.galvirio.ccs.BootUtils;
import org.galvirio.ccs.Subsystem;
import org.galvirio.ccs.bus.data.AgentInfo;
import org.galvirio.ccs.bus.messages.CommandRequest;
import org.galvirio.ccs.bus.states.PhaseState;
import org.galvirio.ccs.messaging.ConcurrentMessagingUtils;
import org.galvirio.ccs.services.AgentStateService;

/**
 * The mid generation's single-filter test bench in simulation, driven as the console drives it:
 * the filter is located, then sequence 1 runs once and leaves it to the carousel.
 */
public class SingleFilterTestG2Test {

    private static Subsystem sft;
    private static Agent console;
    private static ConcurrentMessagingUtils cmu;

    @BeforeClass
    public static void start() throws Exception {
        sft = BootUtils.getSubsystemFromFile("SingleFilterTestG2");
        sft.startAgent();
        sft.getAgentService(AgentStateService.class).waitFor(s -> s.isInState(PhaseState.OPERATIONAL), 60, TimeUnit.SECONDS);
        console = new Agent("sft-g2-console", AgentInfo.AgentType.CONSOLE);
        console.startAgent();
        cmu = new ConcurrentMessagingUtils(console.getMessagingAccess());
    }

    @AfterClass
    public static void stop() {
        sft.shutdownAgent();
        console.shutdownAgent();
    }

    private static String send(String target, String line) throws Exception {
        return String.valueOf(cmu.sendSynchronousCommand(new CommandRequest(target, line), 300000));
    }

    @Test
    public void sequence1LeavesTheFilterAtStandby() throws Exception {
        send("single-filter-test-g2", "locateFilter");
        Assert.assertEquals("single-filter-test-g2:1 executions of Sequence1 completed", send("single-filter-test-g2", "executeSequence1 1"));
        Assert.assertEquals("4", send("single-filter-test-g2/sftTrucksMotor", "getMovesCount"));
        Assert.assertEquals("true", send("single-filter-test-g2/carousel", "isHoldingFilterAtStandby"));
        Assert.assertEquals("true", send("single-filter-test-g2/autochanger", "isAtStandback"));
    }
}
