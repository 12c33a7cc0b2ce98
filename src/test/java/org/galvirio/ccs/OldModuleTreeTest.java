package org.galvirio.ccs;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Assert;
import org.junit.Test;
import org.galvirio.ccs.bus.MessagingFactory;
import org.galvirio.ccs.bus.ModuleInvokerCommand;
import org.galvirio.ccs.bus.data.AgentInfo;
import org.galvirio.ccs.bus.messages.StatusSubsystemData;
import org.galvirio.ccs.bus.utils.SynchronousCommandAgent;
import org.galvirio.ccs.messaging.CcsTestCaseTemplate;
import org.galvirio.ccs.shell.JLineShell;

/**
 * A tree of older modules booted from its description as the program's start does: its
 * commands answer in the console and on the old bus, and the values its generator ticks out
 * reach another agent as the data a module publishes, at the tick period set, none at period 0;
 * an array of ten reaches it as it was sent, though the writer empties its own after sending.
 */
public class OldModuleTreeTest extends CcsTestCaseTemplate {

    @Test
    public void bootsAnswersAndPublishes() throws Exception {
        Agent console = new Agent("old-console", AgentInfo.AgentType.CONSOLE);
        console.startAgent();
        BlockingQueue<Object> signals = new LinkedBlockingQueue<>();
        BlockingQueue<Object> arrays = new LinkedBlockingQueue<>();
        console.getMessagingAccess().addStatusMessageListener(m -> {
            if (m instanceof StatusSubsystemData && "MySignal".equals(((StatusSubsystemData) m).getDataKey())) {
                signals.add(((StatusSubsystemData) m).getObject().getValue());
            }
            if (m instanceof StatusSubsystemData && "ArraySignal".equals(((StatusSubsystemData) m).getDataKey())) {
                arrays.add(((StatusSubsystemData) m).getObject().getValue());
            }
        });
        Subsystem example = BootUtils.getSubsystemFromFile("Example");
        example.startAgent();
        MessagingFactory client = MessagingFactory.getInstance().forSubsystem("old-client");
        try {
            JLineShell shell = new JLineShell(new Main.BusCommandSet(console), "");
            Assert.assertEquals("1000", shell.execute("example/signal getTickMillis"));
            shell.execute("example/signal setTickMillis 300");
            Assert.assertEquals(300, new SynchronousCommandAgent(client).invoke(new ModuleInvokerCommand("example/signal", "getTickMillis", new Object[0]), 5000));
            Assert.assertTrue(signals.poll(5, TimeUnit.SECONDS) instanceof Double);
            Assert.assertTrue(signals.poll(1, TimeUnit.SECONDS) instanceof Double);
            Object array = arrays.poll(10, TimeUnit.SECONDS);
            shell.execute("example/signal setTickMillis 0");
            Assert.assertEquals("0", shell.execute("example/signal getTickMillis"));
            Thread.sleep(400);
            signals.clear();
            Assert.assertNull("no tick at period 0", signals.poll(1, TimeUnit.SECONDS));
            Assert.assertTrue("" + array, String.valueOf(array).matches("(?s) \\(foo0,.*\\(foo9,[^\n]*\n"));
            shell.execute("example/signal setTickMillis 300");
            Assert.assertTrue(signals.poll(5, TimeUnit.SECONDS) instanceof Double);
        } finally {
            client.shutdownBusAccess();
            example.shutdownAgent();
            console.shutdownAgent();
        }
    }
}
