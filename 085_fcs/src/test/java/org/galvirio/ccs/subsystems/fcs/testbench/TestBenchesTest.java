package org.galvirio.ccs.subsystems.fcs.testbench;

import java.net.ServerSocket;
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
import org.galvirio.ccs.bootstrap.BootstrapResourceUtils;
import org.galvirio.ccs.bus.data.AgentInfo;
import org.galvirio.ccs.bus.messages.CommandRequest;
import org.galvirio.ccs.bus.states.PhaseState;
import org.galvirio.ccs.messaging.ConcurrentMessagingUtils;
import org.galvirio.ccs.services.AgentStateService;

/**
 * The test benches driven as the console drives them: the APC bench's PC (the CAN bridge
 * stand-in) on a free port of the TCP proxy, the LPC and CPPM benches on the CAN bus stand-in.
 */
public class TestBenchesTest {

    private static final List<Subsystem> started = new ArrayList<>();
    private static Agent console;
    private static ConcurrentMessagingUtils cmu;

    @BeforeClass
    public static void start() throws Exception {
        try (ServerSocket free = new ServerSocket(0)) {
            BootstrapResourceUtils.getBootstrapSystemProperties().setProperty("org.galvirio.ccs.fcs.proxy.port", String.valueOf(free.getLocalPort()));
        }
        for (String description : new String[]{"TestbenchAPC", "TestbenchLPC", "TestbenchCPPM"}) {
            Subsystem s = BootUtils.getSubsystemFromFile(description);
            started.add(s);
            s.startAgent();
            s.getAgentService(AgentStateService.class).waitFor(st -> st.isInState(PhaseState.OPERATIONAL), 60, TimeUnit.SECONDS);
        }
        console = new Agent("testbench-console", AgentInfo.AgentType.CONSOLE);
        console.startAgent();
        cmu = new ConcurrentMessagingUtils(console.getMessagingAccess());
    }

    @AfterClass
    public static void stop() {
        started.forEach(Subsystem::shutdownAgent);
        console.shutdownAgent();
    }

    private static String send(String target, String line) throws Exception {
        return String.valueOf(cmu.sendSynchronousCommand(new CommandRequest(target, line)));
    }

    @Test
    public void apcBenchReadsTheInputsOfItsPC() throws Exception {
        send("testbenchAPC/bridge", "setAdcInput 1 9600");
        long deadline = System.currentTimeMillis() + 20000;
        String nodes = null;
        while (nodes == null) {
            try {
                nodes = send("testbenchAPC/main", "listNodes");
            } catch (Exception notBootedYet) {
                Assert.assertTrue(notBootedYet.toString(), System.currentTimeMillis() < deadline);
                Thread.sleep(100);
            }
        }
        Assert.assertTrue(nodes, nodes.contains("node 2: type 401, vendor 20, product 814, revision 1, serial 1002"));
        // the bench's tick initializes the ADC on the same socket just after the boot: an answer
        // may go to the other caller once
        String adc = send("testbenchAPC/main", "readADC");
        while (!adc.startsWith("adc,") && System.currentTimeMillis() < deadline) {
            adc = send("testbenchAPC/main", "readADC");
        }
        Assert.assertEquals("adc,2580,0000,0000,0000,0000,0000,0000,0000", adc);
        Assert.assertEquals(26.85, Double.parseDouble(send("testbenchAPC/main", "readTemperature")), 1e-6);
        send("testbenchAPC/main", "turnOnLED");
        Assert.assertEquals("3000,0000,0000,0000", send("testbenchAPC/bridge", "getDacOutputs"));
    }

    @Test
    public void lpcBenchTurnsItsCamera() throws Exception {
        send("testbenchLPC/main", "rotateCamera 30");
        Assert.assertEquals("30", send("testbenchLPC/frame", "getCameraAngle"));
        send("testbenchLPC/main", "turnOnLED");
        Assert.assertEquals("true", send("testbenchLPC/led", "isOn"));
    }

    @Test
    public void cppmBenchClosesALatchOnAFilter() throws Exception {
        try {
            send("testbenchCPPM/latchXminus", "close");
            Assert.fail("a latch closes on no filter");
        } catch (Exception refused) {
            Assert.assertTrue(refused.toString(), refused.toString().contains("no filter on the trucks"));
        }
        send("testbenchCPPM/acSensorsGateway", "simulateFilterIsOnAutochanger");
        send("testbenchCPPM/latchXminus", "close");
        Assert.assertEquals("true", send("testbenchCPPM/latchXminus", "isLocked"));
        Assert.assertEquals("false", send("testbenchCPPM/latchXplus", "isLocked"));
    }
}
