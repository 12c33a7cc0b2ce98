/*
 * Boots each simulated start of the filter changer, a test bench or a single-filter bench through
 * boot, then drives it with send from one console agent that the whole class shares. Each
 * subsystem boot creates is recorded in started, and shutdownStarted shuts them down and empties
 * the list after each test. One send has no timeout of its own and the other takes one for long
 * sequences. One test builds the APC bench's main module alone, with a proxy stub instead of a
 * boot.
 */
package org.galvirio.ccs.subsystems.fcs.simulation;

import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.galvirio.ccs.Agent;
import org.galvirio.ccs.BootUtils;
import org.galvirio.ccs.Subsystem;
import org.galvirio.ccs.bootstrap.BootstrapResourceUtils;
import org.galvirio.ccs.bus.data.AgentInfo;
import org.galvirio.ccs.bus.messages.CommandRequest;
import org.galvirio.ccs.bus.states.PhaseState;
import org.galvirio.ccs.messaging.ConcurrentMessagingUtils;
import org.galvirio.ccs.services.AgentStateService;
import org.galvirio.ccs.subsystems.fcs.drivers.ApcTcpProxy;
import org.galvirio.ccs.subsystems.fcs.errors.ProxyTimeoutException;
import org.galvirio.ccs.subsystems.fcs.testbench.TestBenchMainModule;

/**
 * The simulated filter changer's starts, the test benches and the single-filter test benches,
 * driven as the console drives them: each command line is sent over the bus and waited for as
 * long as its ack allows, or as long as a sequence takes. Each test shuts down what it started.
 */
public class FcsStartsTest {

    /**
     * Static because boot is static; the list holds only the current test's subsystems.
     */
    private static final List<Subsystem> started = new ArrayList<>();
    private static Agent console;
    private static ConcurrentMessagingUtils cmu;

    @BeforeClass
    public static void start() throws Exception {
        console = new Agent("fcs-starts-console", AgentInfo.AgentType.CONSOLE);
        console.startAgent();
        cmu = new ConcurrentMessagingUtils(console.getMessagingAccess());
    }

    @After
    public void shutdownStarted() {
        started.forEach(Subsystem::shutdownAgent);
        started.clear();
    }

    @AfterClass
    public static void stop() {
        console.shutdownAgent();
    }

    private static void boot(String description, String agent) throws Exception {
        // Added to started before the start, so that a start that fails or times out is still shut
        // down after the test.
        Subsystem s = BootUtils.getSubsystemFromFile(description, null, agent);
        started.add(s);
        s.startAgent();
        // Waits up to 60 s for the agent to become operational before any command is sent.
        s.getAgentService(AgentStateService.class).waitFor(st -> st.isInState(PhaseState.OPERATIONAL), 60, TimeUnit.SECONDS);
    }

    /**
     * The target is the agent name, or agent/component for one of its components; a null reply
     * comes back as "null".
     */
    private static String send(String target, String line) throws Exception {
        return String.valueOf(cmu.sendSynchronousCommand(new CommandRequest(target, line)));
    }

    /**
     * For commands that run long, such as locating a filter or running a sequence, timeoutMillis
     * bounds the wait.
     */
    private static String send(String target, String line, long timeoutMillis) throws Exception {
        return String.valueOf(cmu.sendSynchronousCommand(new CommandRequest(target, line), timeoutMillis));
    }

    @Test
    public void fcsPutsFilter15Online() throws Exception {
        boot("fcs", "fcs-set-filter");
        send("fcs-set-filter", "setFilter 15");
        Assert.assertEquals("15", send("fcs-set-filter/autochanger", "getFilterID"));
        Assert.assertEquals("2600", send("fcs-set-filter/autochangerTrucks", "getPosition"));
        // Once the filter has left its socket, the socket's clamps are released: locked on no filter.
        String socket = send("fcs-set-filter/carousel", "getSocketAtStandby");
        Assert.assertTrue(socket, socket.contains(" READYTOCLAMP filterID=0"));
    }

    @Test
    public void fcsTrucksGoToStandby() throws Exception {
        boot("fcs", "fcs-trucks");
        send("fcs-trucks/autochangerTrucks", "moveToAbsoluteTargetPosition 997500");
        // The simulated trucks are expected to stop exactly on the target, 997500.
        Assert.assertEquals("997500", send("fcs-trucks/autochangerTrucks", "getPosition"));
    }

    @Test
    public void autochangerTrucksGoToStandby() throws Exception {
        boot("Autochanger", "autochanger-starts");
        send("autochanger-starts/autochangerTrucks", "goToStandby");
        Assert.assertEquals("true", send("autochanger-starts/autochangerTrucks", "isAtStandby"));
    }

    @Test
    public void carouselTurnsSocket3ToStandby() throws Exception {
        boot("Carousel", "carousel-starts");
        send("carousel-starts/carousel", "rotateSocketToStandby socket3");
        // The socket's text starts with its name.
        Assert.assertTrue(send("carousel-starts/carousel", "getSocketAtStandby").startsWith("socket3"));
    }

    @Test
    public void loaderCarrierGoesToHandoff() throws Exception {
        boot("Loader", "loader-starts");
        send("loader-starts/carrier", "goToHandOff");
        Assert.assertEquals("true", send("loader-starts/carrier", "isAtHandoff"));
    }

    @Test
    public void apcBenchReadsTheInputsOfItsPC() throws Exception {
        // its PC, the CAN bridge stand-in, on a free port of the TCP proxy
        try (ServerSocket free = new ServerSocket(0)) {
            // The free port is closed again before the boot and set on the bootstrap properties,
            // the same property the FcsG1 test sets for its proxy.
            BootstrapResourceUtils.getBootstrapSystemProperties().setProperty("org.galvirio.ccs.fcs.proxy.port", String.valueOf(free.getLocalPort()));
        }
        boot("TestbenchAPC", null);
        send("testbenchAPC/bridge", "setAdcInput 1 9600");
        // One 20 s deadline covers both the node wait and the readADC retries.
        long deadline = System.currentTimeMillis() + 20000;
        String nodes = send("testbenchAPC/main", "listNodes");
        // Node 2 must show with its full identity, and the bridge may boot it after the agent is
        // already operational.
        while (!nodes.contains("node 2: type 401, vendor 20, product 814, revision 1, serial 1002")) {
            Assert.assertTrue(nodes, System.currentTimeMillis() < deadline);
            Thread.sleep(100);
            nodes = send("testbenchAPC/main", "listNodes");
        }
        // the bench's tick initializes the ADC on the same socket just after the boot: an answer
        // may go to the other caller once
        String adc = send("testbenchAPC/main", "readADC");
        // Past the deadline the loop stops, and the assert below fails showing the last reply.
        while (!adc.startsWith("adc,") && System.currentTimeMillis() < deadline) {
            adc = send("testbenchAPC/main", "readADC");
        }
        Assert.assertEquals("adc,2580,0000,0000,0000,0000,0000,0000,0000", adc);
        Assert.assertEquals(26.85, Double.parseDouble(send("testbenchAPC/main", "readTemperature")), 1e-6);
        // Turning the LED on is expected to change only the first DAC output.
        send("testbenchAPC/main", "turnOnLED");
        Assert.assertEquals("3000,0000,0000,0000", send("testbenchAPC/bridge", "getDacOutputs"));
    }

    /** A bench whose nodes never boot: each tick gives up at the first read that times out. */
    @Test(timeout = 20000)
    public void apcBenchTickReturnsWhenNoNodeBoots() throws Exception {
        // Built without a boot and given a stub proxy: every client is ready but every read times
        // out, so the tick meets a timeout at its first read.
        TestBenchMainModule main = new TestBenchMainModule();
        main.setTcpProxy(new ApcTcpProxy() {
            @Override
            public boolean isReady(String clientName) {
                return true;
            }

            @Override
            public String readFromSocket(String clientName, int timeout) throws ProxyTimeoutException {
                throw new ProxyTimeoutException(new SocketTimeoutException(), timeout);
            }
        });
        // initModule runs before tick, and the test's 20 s timeout fails it if tick does not
        // return.
        main.initModule();
        main.tick();
    }

    @Test
    public void lpcBenchTurnsItsCamera() throws Exception {
        boot("TestbenchLPC", null);
        // The camera angle commanded on main is read back from the frame component.
        send("testbenchLPC/main", "rotateCamera 30");
        Assert.assertEquals("30", send("testbenchLPC/frame", "getCameraAngle"));
        send("testbenchLPC/main", "turnOnLED");
        Assert.assertEquals("true", send("testbenchLPC/led", "isOn"));
    }

    @Test
    public void cppmBenchClosesALatchOnAFilter() throws Exception {
        boot("TestbenchCPPM", null);
        try {
            // Assert.fail throws an AssertionError, which is not an Exception, so it escapes the
            // catch below; only a refused close lets the test go on.
            send("testbenchCPPM/latchXminus", "close");
            Assert.fail("a latch closes on no filter");
        } catch (Exception refused) {
            Assert.assertTrue(refused.toString(), refused.toString().contains("no filter on the trucks"));
        }
        // Once the sensors report a filter, the same close is expected to lock Xminus and leave
        // Xplus unlocked.
        send("testbenchCPPM/acSensorsGateway", "simulateFilterIsOnAutochanger");
        send("testbenchCPPM/latchXminus", "close");
        Assert.assertEquals("true", send("testbenchCPPM/latchXminus", "isLocked"));
        Assert.assertEquals("false", send("testbenchCPPM/latchXplus", "isLocked"));
    }

    /** The filter is located, then sequence 1 takes it from the carousel and brings it back. */
    @Test
    public void singleFilterTestSequence1BringsTheFilterBackToTheCarousel() throws Exception {
        boot("org/galvirio/ccs/subsystems/fcs/conf/single-filter-test__simulation", null);
        // Locating the filter and running the sequence each get an explicit timeout of 180000 ms.
        send("single-filter-test", "locateFilter", 180000);
        Assert.assertEquals("true", send("single-filter-test/carousel", "isHoldingFilterAtStandby"));
        Assert.assertEquals("single-filter-test:1 executions of Sequence1 completed", send("single-filter-test", "executeSequence1 1", 180000));
        // One execution of sequence 1 is expected to drive the trucks motor 8 times and to leave
        // the filter on the carousel with the autochanger back at standback.
        Assert.assertEquals("8", send("single-filter-test/sftTrucksMotor", "getMovesCount"));
        Assert.assertEquals("true", send("single-filter-test/carousel", "isHoldingFilterAtStandby"));
        Assert.assertEquals("true", send("single-filter-test/autochanger", "isAtStandback"));
        Assert.assertEquals("false", send("single-filter-test/autochanger", "isHoldingFilterAtStandby"));
    }

    /** The mid generation's bench: the filter is located, then sequence 1 runs once and leaves it to the carousel. */
    @Test
    public void singleFilterTestG2Sequence1LeavesTheFilterAtStandby() throws Exception {
        boot("SingleFilterTestG2", null);
        send("single-filter-test-g2", "locateFilter", 300000);
        Assert.assertEquals("single-filter-test-g2:1 executions of Sequence1 completed", send("single-filter-test-g2", "executeSequence1 1", 300000));
        // On this bench one execution makes 4 trucks moves, with a 300000 ms limit for each
        // command.
        Assert.assertEquals("4", send("single-filter-test-g2/sftTrucksMotor", "getMovesCount"));
        Assert.assertEquals("true", send("single-filter-test-g2/carousel", "isHoldingFilterAtStandby"));
        Assert.assertEquals("true", send("single-filter-test-g2/autochanger", "isAtStandback"));
    }
}
