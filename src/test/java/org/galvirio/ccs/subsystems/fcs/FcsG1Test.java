/*
 * Boots the oldest filter changer's subsystem once for the class and drives it over the bus from a
 * console agent, with command lines that give a component, a space, then the command. Before the
 * boot, a free port is reserved for the TCP proxy so that a test can connect to it as a bench
 * client. Slow answers, such as nodes the bridge boots late or a client not yet registered, are
 * retried through await until a 20 s deadline.
 */
package org.galvirio.ccs.subsystems.fcs;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.concurrent.Callable;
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
 * The oldest generation's filter changer (FcsG1) driven as the console drives it, its TCP proxy
 * on a free port, where the CAN bridge stand-in and a bench client connect.
 */
public class FcsG1Test {

    private static int port;
    private static Subsystem fcs;
    private static Agent console;
    private static ConcurrentMessagingUtils cmu;

    @BeforeClass
    public static void start() throws Exception {
        // Binding port 0 lets the system pick a free port; the socket closes at once so the proxy
        // can bind that port later.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Properties boot = BootstrapResourceUtils.getBootstrapSystemProperties();
        // Set before the subsystem is built from its description, so the boot sees this port.
        boot.setProperty("org.galvirio.ccs.fcs.proxy.port", String.valueOf(port));
        fcs = BootUtils.getSubsystemFromFile("FcsG1");
        fcs.startAgent();
        // Tests send commands only once the agent is operational, waiting up to 60 s.
        fcs.getAgentService(AgentStateService.class).waitFor(s -> s.isInState(PhaseState.OPERATIONAL), 60, TimeUnit.SECONDS);
        console = new Agent("fcs-g1-console", AgentInfo.AgentType.CONSOLE);
        console.startAgent();
        cmu = new ConcurrentMessagingUtils(console.getMessagingAccess());
    }

    @AfterClass
    public static void stop() {
        fcs.shutdownAgent();
        console.shutdownAgent();
    }

    /**
     * Splits at the first space: "carousel rotate 72" goes to target fcs-g1/carousel with command
     * "rotate 72". A line with no space makes substring(0, -1) throw, and String.valueOf turns a
     * null reply into "null".
     */
    private static String send(String line) throws Exception {
        int space = line.indexOf(' ');
        return String.valueOf(cmu.sendSynchronousCommand(new CommandRequest("fcs-g1/" + line.substring(0, space), line.substring(space + 1))));
    }

    /**
     * Calls what every 100 ms until it returns; once 20 s have passed, the exception of the last
     * failed try is rethrown.
     */
    private static String await(Callable<String> what) throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            try {
                return what.call();
            } catch (Exception x) {
                if (System.currentTimeMillis() > deadline) {
                    throw x;
                }
                Thread.sleep(100);
            }
        }
    }

    @Test
    public void carouselTurnsAndBringsFiltersToStandbyAndOnline() throws Exception {
        send("carousel rotate 72");
        Assert.assertEquals("72.0", send("carousel getPosition"));
        // After the rotation to 72, moving filterG to standby is expected to leave the carousel at
        // 288.
        send("main moveFilterToStandby filterG");
        Assert.assertEquals("288.0", send("carousel getPosition"));
        Assert.assertEquals("G", send("carousel getFilterInStandbyName"));
        Assert.assertTrue(send("main printFilters").contains("G ONCAROUSEL position: 72.0 socket number: 1 standby position: 288.0"));

        send("main moveFilterToOnline filterR");
        Assert.assertTrue(send("main printFilters").contains("R ONAUTOCHANGER"));
        // With R on the autochanger, no socket lists R and one socket shows none.
        Assert.assertTrue(send("main displayData").contains("sockets=[U, G, none, I, Z]"));
    }

    @Test
    public void carouselProxyListsTheNodesTheBridgeBooted() throws Exception {
        String nodes = await(() -> {
            // Throwing makes await retry until node 2 shows; on timeout the exception carries the
            // last listing.
            String listed = send("carouselProxy listNodes");
            if (!listed.contains("node 2")) {
                throw new IllegalStateException(listed);
            }
            return listed;
        });
        Assert.assertTrue(nodes, nodes.contains("node 1: type 401") && nodes.contains("node 2: type 401"));
    }

    @Test
    public void tcpProxyCallsAnyClient() throws Exception {
        try (Socket s = new Socket("localhost", port)) {
            // ISO-8859-1 maps each byte to one char in both directions, so lines pass unchanged.
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
            Writer out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.ISO_8859_1);
            // The test expects this opening line to make the proxy know this client as bench,
            // which isReady is polled for below.
            out.write("bench text\r\n");
            out.flush();
            // The proxy's call blocks the test thread until the client answers, so the client's
            // read and echo run on a thread of their own.
            Thread bench = new Thread(() -> {
                try {
                    out.write("echo " + in.readLine() + "\r\n");
                    out.flush();
                } catch (Exception x) {
                    // the test fails on the missing answer
                }
            });
            bench.start();
            Assert.assertEquals("true", await(() -> {
                String ready = send("tcpProxy isReady bench");
                if (!ready.equals("true")) {
                    throw new IllegalStateException("bench not registered");
                }
                return ready;
            }));
            // The proxy sends hello to bench, and the thread answers "echo hello", which the call
            // returns.
            Assert.assertEquals("echo hello", send("tcpProxy call bench hello"));
        }
    }
}
