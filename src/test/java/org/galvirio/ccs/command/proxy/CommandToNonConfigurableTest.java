/*
 * Runs once per transport protocol. Each run starts a console agent and a subsystem booted from a
 * descriptor, then sends synchronous commands to the driver at SubsystemWithDriverNoProxy/aDriver
 * and checks each reply. A command is given either as one string with space-separated arguments or
 * as a name plus an explicit argument object.
 */
package org.galvirio.ccs.command.proxy;

import java.util.List;

import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.galvirio.ccs.Agent;
import org.galvirio.ccs.Subsystem;
import org.galvirio.ccs.bus.data.AgentInfo;
import org.galvirio.ccs.bus.messages.CommandRequest;
import org.galvirio.ccs.messaging.CcsTestCaseTemplate;
import org.galvirio.ccs.messaging.ConcurrentMessagingUtils;
import org.galvirio.ccs.messaging.layer.MessagingLayerTest;
import org.galvirio.ccs.startup.BootUtils;

/**
 * Tests sending commands to a non-configurable object, and subsequent reply
 */
@RunWith(Parameterized.class)
public class CommandToNonConfigurableTest extends CcsTestCaseTemplate {
    
    @Parameterized.Parameters(name="{0}")
    public static List<String> getTransportProtocols() {
        return MessagingLayerTest.getTransportProtocols();
    }
    
    /**
     * The transport name supplied by getTransportProtocols is handed to the base test template.
     */
    public CommandToNonConfigurableTest(String transport) {
        super(transport);
    }

    /**
     * Tests command sending/processing from console, and correct reply to
     * command arguments
     */
    @Test
    public void testSendingCommands() throws Exception {
        Agent a = new Agent("console", AgentInfo.AgentType.CONSOLE);
        a.start();
        Subsystem s = BootUtils.getSubsystemFromFile("subsystemDriver");
        s.start();
        try {
        // The commands are sent only after the switch to engineering mode and a half-second pause,
        // and each call passes a timeout argument of 200.
        s.switchToEngineeringMode();
        Thread.sleep(500);
        ConcurrentMessagingUtils cmu = new ConcurrentMessagingUtils(a.getMessagingAccess());
        Object reply = cmu.sendSynchronousCommand(new CommandRequest("SubsystemWithDriverNoProxy/aDriver", "hello"), 200);
        Assert.assertTrue(reply.equals("Hello"));
        reply = cmu.sendSynchronousCommand(new CommandRequest("SubsystemWithDriverNoProxy/aDriver", "sayPoliteHello please"), 200);
        Assert.assertTrue(((String) reply).startsWith("please Hello"));
        reply = cmu.sendSynchronousCommand(new CommandRequest("SubsystemWithDriverNoProxy/aDriver", "getNumber"), 200);
        // The driver's count is expected to be 2, which also makes sayPoliteHello return two
        // lines, so the earlier check tests only the prefix.
        Assert.assertTrue(((Integer) reply) == 2);
        // In the string form, the three tokens fill the varargs array: 10 + 4 + 67 = 81.
        reply = cmu.sendSynchronousCommand(new CommandRequest("SubsystemWithDriverNoProxy/aDriver", "addNumbers 10 4 67"), 200);
        Assert.assertTrue(((Integer) reply) == 81);
        // In the object form, the int array is passed whole as the argument: 3 + 4 + 55 = 62.
        reply = cmu.sendSynchronousCommand(new CommandRequest("SubsystemWithDriverNoProxy/aDriver", "addNumbers", (Object) new int[]{3, 4, 55}), 200);
        Assert.assertTrue(((Integer) reply) == 62);
        // An empty array gives the summing loop no iterations, so the reply is 0.
        reply = cmu.sendSynchronousCommand(new CommandRequest("SubsystemWithDriverNoProxy/aDriver", "addNumbers", (Object) new int[0]), 200);
        Assert.assertTrue(((Integer) reply) == 0);
        } finally {
        // Shutdown runs in finally, so a failed assertion still stops both the subsystem and the
        // agent.
        s.shutdown();
        a.shutdown();
        }
    }
}
