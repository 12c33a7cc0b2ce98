/*
 * Boots the simulated power-management stand before each test, with its configuration file pointed
 * into a new temporary directory, and reads its state through the pm component's getFullState over
 * the bus. One test checks the channels and their fault limits. The other changes limits, waits
 * for the system state to settle, then saves the configuration and reads the file back.
 */
package org.galvirio.ccs.subsystems.powermanage;

import java.io.File;
import java.io.FileReader;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.galvirio.ccs.Agent;
import org.galvirio.ccs.BootUtils;
import org.galvirio.ccs.Subsystem;
import org.galvirio.ccs.bootstrap.BootstrapTestUtils;
import org.galvirio.ccs.bus.data.AgentInfo;
import org.galvirio.ccs.bus.messages.CommandRequest;
import org.galvirio.ccs.messaging.CcsTestCaseTemplate;
import org.galvirio.ccs.messaging.ConcurrentMessagingUtils;
import org.galvirio.ccs.subsystems.powermanage.data.PMChannel;
import org.galvirio.ccs.subsystems.powermanage.data.PMFullState;

/** The simulated power-management stand, booted from its description as the program's start boots it. */
public class PowerManageTest extends CcsTestCaseTemplate {

    private File configFile;
    private Agent console;
    private Subsystem stand;
    private ConcurrentMessagingUtils bus;

    @Before
    public void boot() throws Exception {
        // A new directory for each test, set as the default pm/configFile before the stand is
        // built, so the save writes a file that only this test reads.
        configFile = new File(Files.createTempDirectory("pm").toFile(), "pm-config.properties");
        BootstrapTestUtils.setDefaultProperty("pm/configFile", configFile.getPath());
        console = new Agent("pm-console", AgentInfo.AgentType.CONSOLE);
        console.startAgent();
        bus = new ConcurrentMessagingUtils(console.getMessagingAccess());
        stand = BootUtils.getSubsystemFromFile("PowerManage");
        stand.startAgent();
    }

    @After
    public void shutdown() {
        stand.shutdownAgent();
        console.shutdownAgent();
    }

    private PMFullState fullState() throws Exception {
        // The synchronous reply is cast to PMFullState, and any other reply throws
        // ClassCastException.
        return (PMFullState) bus.sendSynchronousCommand(new CommandRequest("ccs-powermanage/pm", "getFullState"));
    }

    @Test
    public void fullStateListsTheChannelsWithTheSimulationsLimits() throws Exception {
        List<PMChannel> channels = fullState().getChannelArray();
        // The channels come in the order V1, I1, T1, and a delta of 0 demands each limit exactly.
        Assert.assertEquals(3, channels.size());
        Assert.assertEquals("V1", channels.get(0).getName());
        Assert.assertEquals("V", channels.get(0).getUnits());
        Assert.assertEquals(0.8, channels.get(0).getUFaultLimit(), 0);
        Assert.assertEquals(1.2, channels.get(0).getOFaultLimit(), 0);
        Assert.assertEquals("I1", channels.get(1).getName());
        Assert.assertEquals(12.0, channels.get(1).getOFaultLimit(), 0);
        Assert.assertEquals("T1", channels.get(2).getName());
        Assert.assertEquals(50.0, channels.get(2).getOFaultLimit(), 0);
    }

    @Test
    public void aChangedLimitClearsTheChannelsStateAndIsSaved() throws Exception {
        // Channels are addressed by index: 0 is V1 and 2 is T1.
        bus.sendSynchronousCommand(new CommandRequest("ccs-powermanage/pm", "setOFaultLimit 0 0.5"));
        // Temperatures have no under-fault limit.
        bus.sendSynchronousCommand(new CommandRequest("ccs-powermanage/pm", "setUFaultLimit 2 45"));
        long deadline = System.currentTimeMillis() + 5000;
        PMFullState s = fullState();
        // Polls every 100 ms, for up to 5 s, until bit 0 of the system state clears; the assert
        // after the loop reports it if it never does.
        while ((s.getPMState().getSystemState() & 1) != 0 && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
            s = fullState();
        }
        Assert.assertEquals(0, s.getPMState().getSystemState() & 1);
        // The over-fault change is flagged with 1, while the T1 under-fault command leaves its
        // flag at 0.
        Assert.assertEquals(1, s.getPMState().getOFLimitChange());
        Assert.assertEquals(0, s.getPMState().getUFLimitChange());
        Assert.assertEquals(0.5, s.getChannelArray().get(0).getOFaultLimit(), 0);
        bus.sendSynchronousCommand(new CommandRequest("ccs-powermanage/pm", "saveConfiguration"));
        Properties saved = new Properties();
        try (FileReader r = new FileReader(configFile)) {
            saved.load(r);
        }
        Assert.assertEquals("0.5", saved.getProperty("V1OFaultLim"));
        // The T1 under-fault limit is expected to be absent from the file, and saving resets the
        // over-fault change flag to 0.
        Assert.assertNull(saved.getProperty("T1UFaultLim"));
        Assert.assertEquals(0, fullState().getPMState().getOFLimitChange());
    }
}
