package org.galvirio.ccs.localdb.statusdb.test;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Assert;
import org.junit.Test;
import org.galvirio.ccs.Agent;
import org.galvirio.ccs.bus.data.AgentInfo;
import org.galvirio.ccs.bus.messages.StatusSubsystemData;
import org.galvirio.ccs.messaging.CcsTestCaseTemplate;
import org.galvirio.ccs.startup.BootUtils;
import org.galvirio.ccs.startup.NodeModularSubsystem;

/** The publisher's temperature reaches the status bus, within its range. */
public class TrendingTestPublisherTest extends CcsTestCaseTemplate {

    @Test
    public void publishesTheTemperatureWithinItsRange() throws Exception {
        Agent listener = new Agent("trendingListener", AgentInfo.AgentType.CONSOLE);
        listener.start();
        CompletableFuture<Double> temp = new CompletableFuture<>();
        listener.getMessagingAccess().addStatusMessageListener(m -> {
            try {
                if (m instanceof StatusSubsystemData && "temp".equals(((StatusSubsystemData) m).getSubsystemData().getKey())) {
                    temp.complete((Double) ((StatusSubsystemData) m).getSubsystemData().getValue());
                }
            } catch (Exception x) {
                temp.completeExceptionally(x);
            }
        });
        NodeModularSubsystem s = BootUtils.getSubsystemFromFile("TrendingTestPublisher");
        s.start();
        try {
            double t = temp.get(5, TimeUnit.SECONDS);
            // -100, plus or minus the range (20), plus a noise of up to 3.
            Assert.assertTrue("temperature " + t, t >= -120 && t <= -77);
        } finally {
            s.shutdown();
            listener.shutdown();
        }
    }
}
