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
 * The single-filter test bench in simulation, driven as the console drives it: the filter is
 * located, then sequence 1 takes it from the carousel and brings it back.
 */
public class SingleFilterTestSimulationTest {

    private static Subsystem sft;
    private static Agent console;
    private static ConcurrentMessagingUtils cmu;

    @BeforeClass
    public static void start() throws Exception {
        sft = BootUtils.getSubsystemFromFile("org/galvirio/ccs/subsystems/fcs/conf/single-filter-test__simulation");
        sft.startAgent();
        sft.getAgentService(AgentStateService.class).waitFor(s -> s.isInState(PhaseState.OPERATIONAL), 60, TimeUnit.SECONDS);
        console = new Agent("sft-console", AgentInfo.AgentType.CONSOLE);
        console.startAgent();
        cmu = new ConcurrentMessagingUtils(console.getMessagingAccess());
    }

    @AfterClass
    public static void stop() {
        sft.shutdownAgent();
        console.shutdownAgent();
    }

    private static String send(String target, String line) throws Exception {
        return String.valueOf(cmu.sendSynchronousCommand(new CommandRequest(target, line), 180000));
    }

    @Test
    public void sequence1BringsTheFilterBackToTheCarousel() throws Exception {
        send("single-filter-test", "locateFilter");
        Assert.assertEquals("true", send("single-filter-test/carousel", "isHoldingFilterAtStandby"));
        Assert.assertEquals("single-filter-test:1 executions of Sequence1 completed", send("single-filter-test", "executeSequence1 1"));
        Assert.assertEquals("8", send("single-filter-test/sftTrucksMotor", "getMovesCount"));
        Assert.assertEquals("true", send("single-filter-test/carousel", "isHoldingFilterAtStandby"));
        Assert.assertEquals("true", send("single-filter-test/autochanger", "isAtStandback"));
        Assert.assertEquals("false", send("single-filter-test/autochanger", "isHoldingFilterAtStandby"));
    }
}
