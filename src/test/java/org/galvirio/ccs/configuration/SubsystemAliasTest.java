/*
 * Boots the mapParmsA description under the alias aliasName. A presence listener on a separate
 * "listener" bus access checks that the agent seen connecting carries the alias name. After a
 * two-second run the subsystem and the listener's bus access are shut down, and the test fails if
 * no connection was reported.
 */
package org.galvirio.ccs.configuration;

import org.junit.Assert;
import org.junit.Test;
import org.galvirio.ccs.Subsystem;
import org.galvirio.ccs.bootstrap.BootstrapTestUtils;
import org.galvirio.ccs.bus.Agent;
import org.galvirio.ccs.bus.AgentPresenceListener;
import org.galvirio.ccs.bus.MessagingFactory;
import org.galvirio.ccs.startup.BootUtils;

public class SubsystemAliasTest {

    /**
     * Volatile because the listener callback writes it and the test thread reads it afterwards.
     */
    volatile boolean received = false;

    @Test
    public void testAliasedSubsystem() throws Exception {
        BootstrapTestUtils.initializeBootstrap(SubsystemAliasTest.class);

        System.setProperty("org.galvirio.ccs.resource.path", "org/galvirio/ccs/node_building/");

        String description = "mapParmsA";
        // The third argument gives the name under which the subsystem appears on the buses.
        Subsystem s1 = new BootUtils.LocalBootObject(description, null, "aliasName", null).getSubsystem();

        AgentPresenceListener apl = new AgentPresenceListener() {
            @Override
            public void connecting(Agent agent) {
                Assert.assertEquals("wrong name on the buses", "aliasName", agent.getName());
                received = true;
            }

            @Override
            public void disconnecting(Agent agent) {
            }
        };

        MessagingFactory fac = MessagingFactory.getInstance().forSubsystem("listener");
        // The listener is registered before s1 starts, so the connection notification is not
        // missed.
        fac.getAgentPresenceManager().addAgentPresenceListener(apl);
        s1.start();
        // The subsystem must connect within this two-second window for received to be set.
        Thread.sleep(2000);
        s1.shutdown();
        fac.shutdownBusAccess();
        // Fails the test if no connecting callback ran during the window.
        if (!received) {
            Assert.fail("no connection notification received");
        }

        Thread.sleep(1000);
    }
}
