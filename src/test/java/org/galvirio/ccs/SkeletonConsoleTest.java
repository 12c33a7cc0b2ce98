/*
 * Boots one console agent and the Skeleton subsystem for the whole class, then reaches the same
 * module in three ways: as text through a shell built on the console's bus command set, as objects
 * through ConcurrentMessagingUtils on the console's bus access, and over the old bus through a
 * separate client. The console, shell and subsystem are static and shared, so a value set by one
 * test is still there in the next. For example, setSomeValue 12 in the conversion test replaces
 * the 4 set by the console test, and the later of the two wins.
 */
package org.galvirio.ccs;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.galvirio.ccs.bus.MessagingFactory;
import org.galvirio.ccs.bus.ModuleInvokerCommand;
import org.galvirio.ccs.bus.data.AgentInfo;
import org.galvirio.ccs.bus.messages.CommandRequest;
import org.galvirio.ccs.bus.utils.SynchronousCommandAgent;
import org.galvirio.ccs.messaging.CcsTestCaseTemplate;
import org.galvirio.ccs.messaging.ConcurrentMessagingUtils;
import org.galvirio.ccs.shell.JLineShell;

/**
 * The skeleton module booted as the program's start boots it: its public methods are commands
 * in the console, in {@code help} and on the old bus; the framework's own methods are not. The
 * windows' static bus access is that of the console agent.
 */
public class SkeletonConsoleTest extends CcsTestCaseTemplate {

    private static Agent console;
    private static Subsystem skeleton;
    private static JLineShell shell;

    @BeforeClass
    public static void boot() {
        // A static @BeforeClass method runs before JUnit creates any test instance, so one is
        // built here to run the template's constructor before any agent starts.
        new SkeletonConsoleTest();
        console = new Agent("skeleton-console", AgentInfo.AgentType.CONSOLE);
        console.startAgent();
        shell = new JLineShell(new Main.BusCommandSet(console), "");
        skeleton = BootUtils.getSubsystemFromFile("Skeleton");
        skeleton.startAgent();
    }

    @AfterClass
    public static void stop() {
        // Agents are shut down in reverse order of start: the subsystem first, then the console.
        skeleton.shutdownAgent();
        console.shutdownAgent();
    }

    @Test
    public void publicMethodsOfAModuleAreCommands() throws Exception {
        // Typed arguments are text converted to the parameter type: "2.5" and "4" parse as
        // doubles, so the getter then prints 4.0. "abc" comes back as an error string rather than
        // an exception, and tick is a module method but not a command.
        Assert.assertEquals("OK", shell.execute("skeleton/skeleton doSomething 2.5"));
        Assert.assertEquals("OK", shell.execute("skeleton/skeleton setSomeValue 4"));
        Assert.assertEquals("4.0", shell.execute("skeleton/skeleton getSomeValue"));
        Assert.assertEquals("Error: Cannot read \"abc\" as double", shell.execute("skeleton/skeleton setSomeValue abc"));
        Assert.assertTrue(shell.execute("skeleton/skeleton tick").startsWith("Error: No command tick"));
        String help = shell.execute("help skeleton/skeleton");
        // Help is retried every 50 ms for up to 10 s until the listing carries the
        // skeleton/skeleton heading. The loop leaves with whatever text it last got, so on timeout
        // the assertion message shows it.
        for (long end = System.currentTimeMillis() + 10000; !help.contains("skeleton/skeleton:") && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
            help = shell.execute("help skeleton/skeleton");
        }
        // Each help entry is indented four spaces, with every parameter shown as name:type,
        // followed by the command type in brackets.
        Assert.assertTrue(help, help.contains("    setSomeValue someValue:double  [ACTION") && help.contains("    doSomething value:double"));
        Assert.assertFalse(help, help.contains("    initModule") || help.contains("    tick"));
        // A separate bus access named skeleton-client calls the same getter over the old bus.
        // There the reply is the double itself, not its text.
        MessagingFactory client = MessagingFactory.getInstance().forSubsystem("skeleton-client");
        try {
            Assert.assertEquals(4.0, new SynchronousCommandAgent(client).invoke(new ModuleInvokerCommand("skeleton/skeleton", "getSomeValue", new Object[0]), 5000));
        } finally {
            // The client's bus access is closed even when the invoke fails or times out.
            client.shutdownBusAccess();
        }
    }

    @Test
    public void objectArgumentsOfAnotherTypeAreConvertedOrAnswered() throws Exception {
        // Commands sent as objects skip text parsing. A Long 12 is widened to the double 12.0, but
        // an ArrayList has no conversion.
        ConcurrentMessagingUtils cmu = new ConcurrentMessagingUtils(console.getMessagingAccess());
        cmu.sendSynchronousCommand(new CommandRequest("skeleton/skeleton", "setSomeValue", 12L));
        Assert.assertEquals(12.0, cmu.sendSynchronousCommand(new CommandRequest("skeleton/skeleton", "getSomeValue")));
        Object reply;
        try {
            // The mismatch may come back as a reply or be thrown, so both are turned into text for
            // the same check.
            reply = cmu.sendSynchronousCommand(new CommandRequest("skeleton/skeleton", "setSomeValue", new java.util.ArrayList<>()));
        } catch (Exception x) {
            reply = x;
        }
        Assert.assertTrue(String.valueOf(reply), String.valueOf(reply).contains("argument type mismatch"));
    }

    @Test
    public void windowsUseTheBusAccessOfTheConsoleAgent() throws Exception {
        // assertSame requires the very same access object, not just an equal one.
        Assert.assertSame(console.getMessagingAccess(), Agent.getEnvironmentMessagingAccess());
        // The literal 5000 is boxed as an Integer, so this passes only if the reply is an Integer
        // and not a Long.
        Assert.assertEquals(5000, new ConcurrentMessagingUtils(Agent.getEnvironmentMessagingAccess())
                .sendSynchronousCommand(new CommandRequest("skeleton/skeleton", "getTickMillis")));
    }
}
