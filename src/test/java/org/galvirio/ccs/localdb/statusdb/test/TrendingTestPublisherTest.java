/*
 * Both tests start a console agent on the bus before booting the TrendingTestPublisher subsystem.
 * The first catches its first status value keyed temp; the second sends commands to trending-test,
 * reading the range back after a change, a refused change, a save, a restart and a load.
 */
package org.galvirio.ccs.localdb.statusdb.test;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Assert;
import org.junit.Test;
import org.galvirio.ccs.Agent;
import org.galvirio.ccs.Subsystem;
import org.galvirio.ccs.bus.data.AgentInfo;
import org.galvirio.ccs.bus.messages.CommandRequest;
import org.galvirio.ccs.bus.messages.StatusSubsystemData;
import org.galvirio.ccs.framework.BulkSettingException;
import org.galvirio.ccs.messaging.CcsTestCaseTemplate;
import org.galvirio.ccs.messaging.ConcurrentMessagingUtils;
import org.galvirio.ccs.startup.BootUtils;
import org.galvirio.ccs.startup.NodeModularSubsystem;

/**
 * The publisher's temperature reaches the status bus, within its range; booted as the program's
 * start boots it, its range is changed, saved, refused outside its constraint and loaded back.
 */
public class TrendingTestPublisherTest extends CcsTestCaseTemplate {

    @Test
    public void publishesTheTemperatureWithinItsRange() throws Exception {
        Agent listener = new Agent("trendingListener", AgentInfo.AgentType.CONSOLE);
        listener.start();
        CompletableFuture<Double> temp = new CompletableFuture<>();
        // The value crosses from the listener to the test through a future; a failed cast
        // completes it exceptionally so get() reports the error instead of timing out.
        listener.getMessagingAccess().addStatusMessageListener(m -> {
            try {
                // complete takes effect only once, so later temp values are ignored.
                if (m instanceof StatusSubsystemData && "temp".equals(((StatusSubsystemData) m).getSubsystemData().getKey())) {
                    temp.complete((Double) ((StatusSubsystemData) m).getSubsystemData().getValue());
                }
            } catch (Exception x) {
                temp.completeExceptionally(x);
            }
        });
        // This test boots through the startup BootUtils and start(); the other uses
        // org.galvirio.ccs.BootUtils and startAgent().
        NodeModularSubsystem s = BootUtils.getSubsystemFromFile("TrendingTestPublisher");
        s.start();
        try {
            // Waits at most 5 seconds; a TimeoutException fails the test.
            double t = temp.get(5, TimeUnit.SECONDS);
            // -100, plus or minus the range (20), plus a noise of up to 3.
            Assert.assertTrue("temperature " + t, t >= -120 && t <= -77);
        } finally {
            s.shutdown();
            listener.shutdown();
        }
    }

    @Test
    public void bootedByTheProgramsStartSavesAndLoadsItsRange() throws Exception {
        Agent console = new Agent("trendingConsole", AgentInfo.AgentType.CONSOLE);
        console.start();
        // Wraps the console's messaging so each command returns the subsystem's reply.
        ConcurrentMessagingUtils bus = new ConcurrentMessagingUtils(console.getMessagingAccess());
        Subsystem s = org.galvirio.ccs.BootUtils.getSubsystemFromFile("TrendingTestPublisher");
        s.startAgent();
        try {
            bus.sendSynchronousCommand(new CommandRequest("trending-test", "newConfigurationContext"));
            bus.sendSynchronousCommand(new CommandRequest("trending-test", "change range 7"));
            try {
                // 70 lies outside 0..50 and must throw BulkSettingException; the catch checks that
                // the range kept its 7.
                bus.sendSynchronousCommand(new CommandRequest("trending-test", "change range 70"));
                Assert.fail("range 70 is outside 0..50");
            } catch (BulkSettingException x) {
                Assert.assertEquals(7.0, bus.sendSynchronousCommand(new CommandRequest("trending-test", "getRange")));
            }
            // Saves the current range, 7, under the name narrow.
            bus.sendSynchronousCommand(new CommandRequest("trending-test", "saveConfiguration narrow"));
            s.shutdownAgent();
            s = org.galvirio.ccs.BootUtils.getSubsystemFromFile("TrendingTestPublisher");
            s.startAgent();
            // A fresh boot comes back with 20, not the saved 7.
            Assert.assertEquals(20.0, bus.sendSynchronousCommand(new CommandRequest("trending-test", "getRange")));
            bus.sendSynchronousCommand(new CommandRequest("trending-test", "newConfigurationContext"));
            // Loading narrow brings back the saved 7.
            bus.sendSynchronousCommand(new CommandRequest("trending-test", "loadConfiguration narrow"));
            Assert.assertEquals(7.0, bus.sendSynchronousCommand(new CommandRequest("trending-test", "getRange")));
        } finally {
            // s refers to the restarted subsystem here, so that is the one shut down.
            s.shutdownAgent();
            console.shutdown();
        }
    }
}
