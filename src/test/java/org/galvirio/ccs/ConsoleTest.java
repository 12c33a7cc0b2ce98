/*
 * Starts a console agent with a shell and three subsystems once for the whole class, then checks
 * typed lines against their reply texts. The lines cover a query, an action, a change shown with
 * its old value, and a summary from another subsystem. They also cover the error replies for a
 * misspelled command, too few arguments, an unconvertible argument and an unknown agent. Shutdown
 * runs in the reverse order of start.
 */
package org.galvirio.ccs;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.galvirio.ccs.bus.data.AgentInfo;
import org.galvirio.ccs.messaging.CcsTestCaseTemplate;
import org.galvirio.ccs.shell.JLineShell;

/**
 * The program's console: lines typed as a user would reach the demo subsystem, the demo locker
 * and the memory test booted from their descriptions, and their replies come back.
 */
public class ConsoleTest extends CcsTestCaseTemplate {

    private static Agent console;
    private static Subsystem demo;
    private static Subsystem locker;
    private static Subsystem memory;
    private static JLineShell shell;

    @BeforeClass
    public static void boot() {
        // The static boot runs before JUnit creates any instance, so one is built here to run the
        // base class's constructor before the agents start.
        new ConsoleTest();
        console = new Agent("console-test", AgentInfo.AgentType.CONSOLE);
        console.startAgent();
        shell = new JLineShell(new Main.BusCommandSet(console), "");
        demo = BootUtils.getSubsystemFromFile("DemoConfigurableSubsystem");
        demo.startAgent();
        locker = BootUtils.getSubsystemFromFile("DemoLocker");
        locker.startAgent();
        memory = BootUtils.getSubsystemFromFile("MemoryTest");
        memory.startAgent();
    }

    @AfterClass
    public static void stop() {
        memory.shutdownAgent();
        locker.shutdownAgent();
        demo.shutdownAgent();
        console.shutdownAgent();
    }

    @Test
    public void queryActionChangeAndMistake() {
        Assert.assertTrue(shell.execute("demo-subsystem getConfigurationInfo").contains("configurable/min=1"));
        Assert.assertEquals("OK", shell.execute("demo-locker loop 2"));
        Assert.assertEquals("OK", shell.execute("demo-subsystem change configurable min 3"));
        // After the change, the info line shows the new value followed by the value it changed
        // from.
        Assert.assertTrue(shell.execute("demo-subsystem getConfigurationInfo").contains("configurable/min=3 (changed from 1)"));
        Assert.assertTrue(shell.execute("mem-test printDataSummary").contains("\tdemo-subsystem: "));
        Assert.assertTrue(shell.execute("demo-subsystem chnage configurable min 3").startsWith("Error: No command chnage"));
        Assert.assertTrue(shell.execute("demo-subsystem change configurable min").startsWith("Error: Command change takes 3"));
        // The text lots can't be read as the parameter's value, so the reply is an error rather
        // than OK.
        Assert.assertTrue(shell.execute("demo-subsystem change configurable min lots").startsWith("Error: "));
        Assert.assertTrue(shell.execute("no-such-agent getLock").startsWith("Error: "));
    }
}
