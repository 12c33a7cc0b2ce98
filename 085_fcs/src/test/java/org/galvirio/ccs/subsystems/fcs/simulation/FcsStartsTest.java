package org.galvirio.ccs.subsystems.fcs.simulation;

import java.util.ArrayList;
import java.util.List;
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
 * The simulated filter changer's starts, driven as the console drives them: each command line
 * is sent over the bus and waited for as long as its ack allows.
 */
public class FcsStartsTest {

    private static final List<Subsystem> started = new ArrayList<>();
    private static Agent console;
    private static ConcurrentMessagingUtils cmu;

    @BeforeClass
    public static void start() throws Exception {
        console = new Agent("fcs-starts-console", AgentInfo.AgentType.CONSOLE);
        console.startAgent();
        cmu = new ConcurrentMessagingUtils(console.getMessagingAccess());
    }

    @AfterClass
    public static void stop() {
        started.forEach(Subsystem::shutdownAgent);
        console.shutdownAgent();
    }

    private static void boot(String description, String agent) throws Exception {
        Subsystem s = BootUtils.getSubsystemFromFile(description, null, agent);
        started.add(s);
        s.startAgent();
        s.getAgentService(AgentStateService.class).waitFor(st -> st.isInState(PhaseState.OPERATIONAL), 60, TimeUnit.SECONDS);
    }

    private static String send(String target, String line) throws Exception {
        return String.valueOf(cmu.sendSynchronousCommand(new CommandRequest(target, line)));
    }

    @Test
    public void fcsPutsFilter15Online() throws Exception {
        boot("fcs", "fcs-set-filter");
        send("fcs-set-filter", "setFilter 15");
        Assert.assertEquals("15", send("fcs-set-filter/autochanger", "getFilterID"));
        Assert.assertEquals("2600", send("fcs-set-filter/autochangerTrucks", "getPosition"));
    }

    @Test
    public void fcsTrucksGoToStandby() throws Exception {
        boot("fcs", "fcs-trucks");
        send("fcs-trucks/autochangerTrucks", "moveToAbsoluteTargetPosition 997500");
        Assert.assertEquals("997500", send("fcs-trucks/autochangerTrucks", "getPosition"));
    }

    @Test
    public void carouselTurnsSocket3ToStandby() throws Exception {
        boot("Carousel", "carousel-starts");
        send("carousel-starts/carousel", "rotateSocketToStandby socket3");
        Assert.assertTrue(send("carousel-starts/carousel", "getSocketAtStandby").startsWith("socket3"));
    }

    @Test
    public void loaderCarrierGoesToHandoff() throws Exception {
        boot("Loader", "loader-starts");
        send("loader-starts/carrier", "goToHandOff");
        Assert.assertEquals("true", send("loader-starts/carrier", "isAtHandoff"));
    }
}
