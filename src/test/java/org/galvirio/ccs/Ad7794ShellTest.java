/*
 * Boots a console agent and the board's subsystem from its description, then sends board commands
 * through a shell over the console's bus command set and compares each reply text exactly. Both
 * agents are shut down in a finally block, so a failed assertion still leaves no agent running for
 * later tests.
 */
package org.galvirio.ccs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.galvirio.ccs.bus.data.AgentInfo;
import org.galvirio.ccs.messaging.CcsTestCaseTemplate;
import org.galvirio.ccs.shell.JLineShell;
import org.junit.jupiter.api.Test;

/**
 * The AD7794 board's commands typed at the console, on the stand-in board: connection and
 * firmware load, a channel set and read back, a conversion of that channel.
 */
public class Ad7794ShellTest extends CcsTestCaseTemplate {

    @Test
    public void channelSetReadBackAndConverted() {
        Agent console = new Agent("ad7794-test-console", AgentInfo.AgentType.CONSOLE);
        console.startAgent();
        Subsystem board = BootUtils.getSubsystemFromFile("Ad7794Shell");
        board.startAgent();
        try {
            JLineShell shell = new JLineShell(new Main.BusCommandSet(console), "");
            assertEquals("OK", shell.execute("ad7794-shell/board connect 0"));
            assertEquals("OK", shell.execute("ad7794-shell/board initialize"));
            assertEquals("OK", shell.execute("ad7794-shell/board setchannel AIN3"));
            // The reply gives AIN3 as channel number 2 with its lower-case name, and readadc below
            // is given that same number 2.
            assertEquals("Channel = 2 (ain3)", shell.execute("ad7794-shell/board showchannel"));
            assertEquals("OK", shell.execute("ad7794-shell/board setconversion CONTINUOUS"));
            assertEquals("Raw ain3: mean = 0.3000000, sigma = 0.000000", shell.execute("ad7794-shell/board readadc 2 2"));
        } finally {
            board.shutdownAgent();
            console.shutdownAgent();
        }
    }
}
