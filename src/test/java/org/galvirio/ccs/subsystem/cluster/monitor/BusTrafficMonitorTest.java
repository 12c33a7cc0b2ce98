/*
 * Shares one cluster monitor, booted from BusTrafficMonitor, and two workers, demo and other,
 * across all tests. A local HTTP server's address is set as the InfluxDB URL in the bootstrap
 * properties. One test runs the busTrafficStatsUpdate task until the points it writes count demo's
 * five status publications. Another reports both workers leaving together and waits for the
 * clusterSplit alert to reach warning, then nominal again after heartbeats. A third checks that a
 * command containing a percent sign is logged as typed. Setup and teardown run once, and the
 * workers stop before the monitor.
 */
package org.galvirio.ccs.subsystem.cluster.monitor;

import static org.galvirio.ccs.subsystem.common.ui.GuiTestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpServer;

import org.galvirio.ccs.BootUtils;
import org.galvirio.ccs.Subsystem;
import org.galvirio.ccs.bootstrap.BootstrapResourceUtils;
import org.galvirio.ccs.bus.data.AgentInfo;
import org.galvirio.ccs.bus.data.KeyValueData;
import org.galvirio.ccs.bus.data.RaisedAlertHistory;
import org.galvirio.ccs.bus.messages.CommandRequest;
import org.galvirio.ccs.bus.messages.StatusHeartBeat;
import org.galvirio.ccs.bus.states.AlertState;
import org.galvirio.ccs.framework.AgentPeriodicTask;
import org.galvirio.ccs.messaging.AgentPresenceListener;
import org.galvirio.ccs.messaging.CcsTestCaseTemplate;
import org.galvirio.ccs.messaging.ConcurrentMessagingUtils;
import org.galvirio.ccs.services.InfluxDbClientService;
import org.galvirio.ccs.services.alert.AlertService;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;

/**
 * The cluster monitor of BusTrafficMonitor.groovy, with two worker agents beside it. One monitor
 * for all the tests: its statistics are shared by the monitors of a program.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
public class BusTrafficMonitorTest extends CcsTestCaseTemplate {

    /**
     * This bootstrap property holds the InfluxDB address. It is set before the monitor boots and
     * removed after the monitor stops.
     */
    private static final String URL = "org.galvirio.ccs.influxdb.url";
    private HttpServer influx;
    private Subsystem monitor, demo, other;

    @BeforeAll
    public void start() throws Exception {
        // The InfluxDB server: it takes every write.
        influx = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // Any request at any path gets a 204 response with no body (length -1), so every write
        // succeeds.
        influx.createContext("/", exchange -> {
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        influx.start();
        // Set before the monitor is booted, so the monitor is built with the local server's port.
        BootstrapResourceUtils.getBootstrapSystemProperties().setProperty(URL, "http://localhost:" + influx.getAddress().getPort());
        monitor = BootUtils.getSubsystemFromFile("BusTrafficMonitor");
        monitor.startAgent();
        demo = new Subsystem("demo", AgentInfo.AgentType.WORKER);
        demo.startAgent();
        other = new Subsystem("other", AgentInfo.AgentType.WORKER);
        other.startAgent();
    }

    @AfterAll
    public void stop() {
        other.shutdownAgent();
        demo.shutdownAgent();
        // The monitor stops last, after the workers it observes.
        monitor.shutdownAgent();
        BootstrapResourceUtils.getBootstrapSystemProperties().remove(URL);
        influx.stop(0);
    }

    @Test
    public void pointsCountTheStatusDataOfAnAgent() throws Exception {
        // Takes the task of the periodic task named busTrafficStatsUpdate, so the test can run it
        // directly instead of waiting for its period.
        Runnable publish = monitor.getAgentPeriodicTaskService().getPeriodicTasks().stream()
                .filter(t -> t.getName().equals("busTrafficStatsUpdate")).map(AgentPeriodicTask::getTask).findFirst().get();
        InfluxDbClientService influxService = monitor.getAgentService(InfluxDbClientService.class);
        // Five publications from demo, with values 0 to 4, each one StatusSubsystemData on the
        // status bus.
        for (int i = 0; i < 5; i++) {
            demo.publishSubsystemDataOnStatusBus(new KeyValueData("value", i));
        }
        // Each publication starts a new period, so the periods' counts add up to the messages sent.
        int[] counted = {0};
        // Each poll runs the task once and adds the traffic of the matching points written in that
        // run. For example, counts of 2 and then 3 over two polls reach 5.
        waitFor(() -> {
            publish.run();
            for (org.influxdb.dto.Point p : influxService.getLastPoints()) {
                String line = p.lineProtocol();
                // Traffic is written as an integer field, such as "traffic=3i", preceded by a
                // space or a comma.
                Matcher traffic = Pattern.compile("[ ,]traffic=(\\d+)i").matcher(line);
                if (line.contains(",agent=demo,") && line.contains(",bus=STATUS,") && line.contains(",msgType=StatusSubsystemData,") && traffic.find()) {
                    assertTrue(line.contains(",writer=cluster-monitor") && line.contains(",type=WORKER"), line);
                    // A field of -1.0 marks an unmeasured time, which must not appear in a counted
                    // point.
                    assertTrue(!line.contains("=-1.0"), "an unmeasured time was counted: " + line);
                    counted[0] += Integer.parseInt(traffic.group(1));
                }
            }
            return counted[0] >= 5;
        });
        // Must be exactly 5, so a point counted twice would push the total above 5 and fail.
        assertEquals(5, counted[0]);
    }

    @Test
    public void twoAgentsLeavingTogetherSplitTheCluster() throws Exception {
        AlertService alerts = monitor.getAgentService(AlertService.class);
        // Both agents are known to have started before they go.
        Set<String> started = ConcurrentHashMap.newKeySet();
        // Records the name of each agent the monitor sees connect.
        monitor.getMessagingAccess().getAgentPresenceManager().addAgentPresenceListener(new AgentPresenceListener() {
            @Override
            public void connected(AgentInfo... agents) {
                for (AgentInfo a : agents) {
                    started.add(a.getName());
                }
            }
        });
        waitFor(() -> started.containsAll(List.of("demo", "other")));
        // What the transport reports when the program running both agents is lost.
        monitor.getMessagingAccess().getAgentPresenceManager().membersLeft(List.of("demo", "other"));
        // Looked for in the alert's history: a status of the agents, still running here, may bring
        // them back at once.
        waitFor(() -> raised(alerts, AlertState.WARNING));
        // Heartbeats from both agents, which are still running, bring them back, so the alert's
        // latest state returns to NOMINAL.
        demo.sendStatusMessage(new StatusHeartBeat(10000));
        other.sendStatusMessage(new StatusHeartBeat(10000));
        waitFor(() -> state(alerts) == AlertState.NOMINAL);
    }

    @Test
    public void aCommandWithAPercentIsLogged() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Captures the monitor's messages logger into a buffer. Both the logger and the handler
        // are set to FINE, or FINE records would be dropped.
        StreamHandler handler = new StreamHandler(out, new SimpleFormatter());
        handler.setLevel(Level.FINE);
        Logger log = Logger.getLogger(BusTrafficMonitor.class.getName() + ".messages");
        log.setLevel(Level.FINE);
        log.addHandler(handler);
        // The agent refuses the command; the monitor logs the exchange with the command's text. Sent
        // again while waiting: the monitor's threads may take the refusal before the request, and
        // such an exchange is not logged.
        waitFor(() -> {
            // Sent from other to demo, which refuses the command. The expected log line keeps "%s"
            // exactly as typed.
            assertThrows(Exception.class, () -> new ConcurrentMessagingUtils(other.getMessagingAccess()).sendSynchronousCommand(new CommandRequest("demo", "get%sValue")));
            // Flushes the handler so the buffer holds everything logged so far.
            handler.flush();
            return out.toString().contains("Command Request to demo from other: get%sValue");
        });
        // The handler is removed so it stops capturing, but the logger's level stays at FINE.
        log.removeHandler(handler);
    }

    /**
     * True once the clusterSplit history holds any instance in the given state, even if a later
     * state came after it.
     */
    private static boolean raised(AlertService alerts, AlertState state) {
        RaisedAlertHistory h = alerts.getRaisedAlertSummary().getRaisedAlert("clusterSplit");
        return h != null && h.getRaisedAlertInstancesList().stream().anyMatch(i -> i.getAlertState() == state);
    }

    /**
     * Returns the latest state of clusterSplit, or null if the alert has never been raised.
     */
    private static AlertState state(AlertService alerts) {
        RaisedAlertHistory h = alerts.getRaisedAlertSummary().getRaisedAlert("clusterSplit");
        return h == null ? null : h.getLatestAlertState();
    }
}
