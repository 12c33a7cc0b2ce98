/*
 * Both tests set the factory property to the JMS class, open a client that queues every status it
 * hears, boot a subsystem and read from that queue. The first test waits for a heartbeat from
 * skeleton and then runs a command; the second reads trending statuses until the last value is
 * named state. Each finally block shuts the subsystem and the client and clears the property, so
 * later tests get the default factory again.
 */
package org.galvirio.ccs.bus.jms;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Assert;
import org.junit.Test;
import org.galvirio.ccs.BootUtils;
import org.galvirio.ccs.Subsystem;
import org.galvirio.ccs.bus.HeartBeatStatus;
import org.galvirio.ccs.bus.MessagingFactory;
import org.galvirio.ccs.bus.ModuleInvokerCommand;
import org.galvirio.ccs.bus.Status;
import org.galvirio.ccs.bus.StatusListener;
import org.galvirio.ccs.bus.TrendingStatus;
import org.galvirio.ccs.bus.ValueNotification;
import org.galvirio.ccs.bus.utils.SynchronousCommandAgent;
import org.galvirio.ccs.messaging.CcsTestCaseTemplate;

/**
 * With the JMS factory chosen by the system property, a subsystem of older modules joins the
 * old bus over the broker: another agent gets its status and runs one of its commands there.
 */
public class JmsOldBusTest extends CcsTestCaseTemplate {

    @Test
    public void statusAndCommandOverJms() throws Exception {
        // Set before getInstance and the boot; the instanceof check below shows it took effect.
        System.setProperty(MessagingFactory.FACTORY_PROPERTY, JMSMessagingFactory.class.getName());
        // Left null until created, so finally shuts down only what exists.
        Subsystem skeleton = null;
        MessagingFactory client = null;
        try {
            client = MessagingFactory.getInstance().forSubsystem("jms-client");
            Assert.assertTrue(client instanceof JMSMessagingFactory);
            BlockingQueue<Status> statuses = new LinkedBlockingQueue<>();
            // The listener is added before the boot, so the first heartbeat is not missed.
            client.addStatusListener((StatusListener) s -> statuses.add((Status) s));
            skeleton = BootUtils.getSubsystemFromFile("Skeleton");
            skeleton.startAgent();
            // poll gives null after 10 s, which then fails the instanceof check. The first status
            // heard must be a heartbeat from origin skeleton.
            Status s = statuses.poll(10, TimeUnit.SECONDS);
            Assert.assertTrue(s instanceof HeartBeatStatus);
            Assert.assertEquals("skeleton", s.getOrigin());
            Object r = new SynchronousCommandAgent(client).invoke(new ModuleInvokerCommand("skeleton/skeleton", "getTickMillis", new Object[0]), 10000);
            // The literal 5000 is boxed as an Integer, so the reply must be an Integer.
            Assert.assertEquals(5000, r);
        } finally {
            if (skeleton != null) {
                skeleton.shutdownAgent();
            }
            if (client != null) {
                client.shutdownBusAccess();
            }
            System.clearProperty(MessagingFactory.FACTORY_PROPERTY);
        }
    }

    /** An older module's values reach the old bus as the older generation sent them, as its windows read them. */
    @Test
    public void moduleValuesOverJms() throws Exception {
        System.setProperty(MessagingFactory.FACTORY_PROPERTY, JMSMessagingFactory.class.getName());
        Subsystem stand = null;
        MessagingFactory client = null;
        try {
            client = MessagingFactory.getInstance().forSubsystem("jms-pm-client");
            BlockingQueue<Status> statuses = new LinkedBlockingQueue<>();
            client.addStatusListener((StatusListener) s -> statuses.add((Status) s));
            stand = BootUtils.getSubsystemFromFile("PowerManage");
            stand.startAgent();
            // The loop stops at the deadline or once the last value is named state. Each poll
            // waits up to 1 s, so the loop can run about a second past the deadline.
            long deadline = System.currentTimeMillis() + 10000;
            ValueNotification last = null;
            while (System.currentTimeMillis() < deadline && (last == null || !"state".equals(last.getName()))) {
                Status s = statuses.poll(1, TimeUnit.SECONDS);
                // Statuses of other types or origins are skipped, and only the last element of
                // each trending value list is kept.
                if (s instanceof TrendingStatus && "ccs-powermanage".equals(s.getOrigin())) {
                    List<?> values = (List<?>) ((TrendingStatus) s).getValue();
                    last = (ValueNotification) values.get(values.size() - 1);
                }
            }
            Assert.assertEquals("state", last.getName());
            // The state value must arrive as an Integer, not as another numeric type.
            Assert.assertTrue(last.getData() instanceof Integer);
        } finally {
            if (stand != null) {
                stand.shutdownAgent();
            }
            if (client != null) {
                client.shutdownBusAccess();
            }
            System.clearProperty(MessagingFactory.FACTORY_PROPERTY);
        }
    }
}
