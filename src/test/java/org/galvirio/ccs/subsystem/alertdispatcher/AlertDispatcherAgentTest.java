/*
 * Boots the alert dispatcher from its description, with a temporary configuration directory and a
 * free port for its Squadcast server, plus a worker that raises an alert. One alert is followed
 * end to end: it is raised at the source, grouped under "reb", and seen as a Squadcast incident
 * and in the registered-alerts listing. It is then acknowledged through the Watcher bridge, and
 * the source must see it as acknowledged. The bootstrap properties are copied first and restored
 * in the finally block.
 */
package org.galvirio.ccs.subsystem.alertdispatcher;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.junit.Assert;
import org.junit.Test;
import org.galvirio.ccs.BootUtils;
import org.galvirio.ccs.Subsystem;
import org.galvirio.ccs.bootstrap.BootstrapResourceUtils;
import org.galvirio.ccs.bus.data.AgentInfo;
import org.galvirio.ccs.bus.data.Alert;
import org.galvirio.ccs.bus.states.AlertState;
import org.galvirio.ccs.stubs.squadcast.SquadcastServer;
import org.galvirio.ccs.subsystem.alertdispatcher.watcher.WatcherBridge;
import org.galvirio.ccs.subsystem.alertdispatcher.watcher.WatcherEventHandler;

/**
 * The dispatcher, booted from its description: an agent's alert is grouped by the camera's alert
 * map, reaches the Watcher and Squadcast, and the Watcher's acknowledgement reaches the agent.
 */
public class AlertDispatcherAgentTest {

    /**
     * Polls the condition every 100 ms for up to 15 s. Once the deadline passes, the assertion
     * fails and names what was awaited.
     */
    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            Assert.assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            Thread.sleep(100);
        }
    }

    @Test
    public void alertIsDispatchedAndAcknowledgedBack() throws Exception {
        Properties boot = BootstrapResourceUtils.getBootstrapSystemProperties();
        // This copy is put back afterwards, because the next lines change the shared bootstrap
        // property set.
        Properties saved = (Properties) boot.clone();
        boot.setProperty("org.galvirio.ccs.config.dir", Files.createTempDirectory("alert-dispatcher").toString());
        // Binding port 0 lets the system pick a free port. The socket closes at the end of the try
        // block, which releases the port for the Squadcast server.
        try (ServerSocket free = new ServerSocket(0)) {
            boot.setProperty("org.galvirio.ccs.squadcast.port", String.valueOf(free.getLocalPort()));
        }
        AlertDispatcherSubsystem dispatcher = (AlertDispatcherSubsystem) BootUtils.getSubsystemFromFile("AlertDispatcher");
        Subsystem source = new Subsystem("alert-source", AgentInfo.AgentType.WORKER);
        dispatcher.startAgent();
        source.startAgent();
        try {
            WatcherBridge watcher = (WatcherBridge) dispatcher.getComponentLookup().getComponentByPath("watcher");
            WatcherEventHandler events = (WatcherEventHandler) dispatcher.getComponentLookup().getComponentByPath("watcher/events");
            SquadcastServer squadcast = (SquadcastServer) dispatcher.getComponentLookup().getComponentByPath("squadcastServer");
            // The alert is raised only after the Watcher connection is up, so the later steps do
            // not race the connection.
            await("the Watcher's heartbeat", events::isConnected);

            source.getAlertService().raiseAlert(new Alert("R22/Reb0/temp", "REB too hot"), AlertState.ALARM, "42 C");
            await("the group alert", () -> dispatcher.getAlertNotification("reb") != null);
            await("the Squadcast incident", () -> squadcast.getIncidents().contains("event_id=reb "));
            String registered = dispatcher.processClusterRegisteredAlerts();
            // The listing puts the group, the description with a period added, and the source
            // agent's path, each on a tab-indented line.
            Assert.assertTrue(registered, registered.contains("reb\t \"REB too hot.\"\n\t\talert-source/R22/Reb0/temp\n"));

            // Acknowledges the group through the bridge and then calls showAlarms. The wait below
            // checks that the acknowledgement reaches the raised alert at the source.
            watcher.ackOrNackTestAlert("reb", true);
            watcher.showAlarms();
            await("the acknowledgement at the source", () -> source.getRaisedAlertSummary().getRaisedAlert("R22/Reb0/temp").isAcknowledged());
        } finally {
            source.shutdownAgent();
            dispatcher.shutdownAgent();
            // Calling clear and then putAll restores exactly the saved set, including dropping any
            // keys the test added.
            boot.clear();
            boot.putAll(saved);
        }
    }
}
