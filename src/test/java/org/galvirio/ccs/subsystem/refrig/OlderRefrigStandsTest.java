/*
 * Boots an R3 or R2 refrigeration subsystem from a named description, drives it from a console
 * agent over the bus, and checks the state it reports. Each test must call boot, which starts the
 * subsystem and records it in stand so that shutdown can stop it. fullState polls getFullState
 * until a predicate holds or ten seconds pass, and channel picks a named channel out of the
 * result. The console and its messaging helper are made fresh before every test.
 */
package org.galvirio.ccs.subsystem.refrig;

import java.util.function.Predicate;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.galvirio.ccs.Agent;
import org.galvirio.ccs.BootUtils;
import org.galvirio.ccs.Subsystem;
import org.galvirio.ccs.bus.data.AgentInfo;
import org.galvirio.ccs.bus.messages.CommandRequest;
import org.galvirio.ccs.messaging.CcsTestCaseTemplate;
import org.galvirio.ccs.messaging.ConcurrentMessagingUtils;
import org.galvirio.ccs.subsystem.monitor.data.MonitorChan;
import org.galvirio.ccs.subsystem.refrig.data.RefrigFullState;

/** The older refrigeration stands (R3, R2 simulated and on the stand-ins), booted from their descriptions. */
public class OlderRefrigStandsTest extends CcsTestCaseTemplate {

    /**
     * A console-type agent that gives the test its presence on the bus; its messaging access backs
     * bus.
     */
    private Agent console;
    private ConcurrentMessagingUtils bus;
    /**
     * Set only by boot, and shutdown calls it unconditionally, so every test must boot a subsystem
     * before it ends.
     */
    private Subsystem stand;

    @Before
    public void startConsole() throws Exception {
        console = new Agent("refrig-console", AgentInfo.AgentType.CONSOLE);
        console.startAgent();
        bus = new ConcurrentMessagingUtils(console.getMessagingAccess());
    }

    @After
    public void shutdown() {
        stand.shutdownAgent();
        console.shutdownAgent();
    }

    private String boot(String description) throws Exception {
        stand = BootUtils.getSubsystemFromFile(description);
        stand.startAgent();
        // The returned address is the agent's name followed by /refrig, the destination form that
        // CommandRequest takes in these tests.
        return stand.getName() + "/refrig";
    }

    private static MonitorChan channel(RefrigFullState s, String name) {
        // findFirst().get() throws NoSuchElementException when no channel has that name, so a
        // misspelt name fails the test rather than yielding null.
        return s.getChannels().stream().filter(c -> c.getName().equals(name)).findFirst().get();
    }

    /** The full state, once it passes the test (within 10 s). */
    private RefrigFullState fullState(String module, Predicate<RefrigFullState> until) throws Exception {
        // The deadline is fixed before the first request, so the ten seconds include every command
        // round trip.
        long deadline = System.currentTimeMillis() + 10000;
        // The first state is fetched unconditionally, so with a predicate that always holds, such
        // as s -> true, this returns after a single request.
        RefrigFullState s = (RefrigFullState) bus.sendSynchronousCommand(new CommandRequest(module, "getFullState"));
        // Once the deadline passes, the last state is returned even though the predicate still
        // fails, and the caller's asserts report the failure.
        while (!until.test(s) && System.currentTimeMillis() < deadline) {
            // With 100 ms between requests there are at most about a hundred polls in the window.
            Thread.sleep(100);
            s = (RefrigFullState) bus.sendSynchronousCommand(new CommandRequest(module, "getFullState"));
        }
        return s;
    }

    @Test
    public void r3MainPowerEnabledShowsInItsFullState() throws Exception {
        String refrig = boot("RefrigR3");
        // Bit 0 of the system state follows main power: before the enable command, masking with 1
        // must give 0.
        Assert.assertEquals(0, fullState(refrig, s -> true).getRefrigState().getSystemState() & 1);
        bus.sendSynchronousCommand(new CommandRequest(refrig, "setMainPowerEnable 1"));
        RefrigFullState s = fullState(refrig, f -> true);
        Assert.assertEquals(1, s.getRefrigState().getSystemState() & 1);
        // Both limits are compared with zero tolerance, so they must match 120 and -40 exactly.
        Assert.assertEquals(120.0, channel(s, "CmpDisTmp").getHighLimit(), 0);
        Assert.assertEquals(-40.0, channel(s, "CmpDisTmp").getLowLimit(), 0);
    }

    @Test
    public void r2SimulatedLoadFractionSetsTheLoadPowerAndWarmsTheLoad() throws Exception {
        String refrig = boot("RefrigR2Sim");
        bus.sendSynchronousCommand(new CommandRequest(refrig, "setMainPowerEnable 1"));
        bus.sendSynchronousCommand(new CommandRequest(refrig, "setLoadFract 1"));
        // Full load (150 W) outweighs the cooling: the load, at 20 C, warms.
        RefrigFullState s = fullState(refrig, f -> channel(f, "LoadTmp").getValue() > 20.05);
        // The poll above stops only when LoadTmp passes 20.05; if the deadline ran out first, the
        // LoadTmp assert below is the one that fails.
        Assert.assertEquals(150.0, channel(s, "LoadPower").getValue(), 1e-3);
        Assert.assertTrue(channel(s, "LoadTmp").getValue() > 20.05);
        Assert.assertTrue(channel(s, "CmpDisTmp").getValue() > 20);
        // MAIN_POWER is used as a mask: ANDing it with the system state returns the mask itself
        // only when that bit is set.
        Assert.assertEquals(RefrigTestR2.MAIN_POWER, s.getRefrigState().getSystemState() & RefrigTestR2.MAIN_POWER);
    }

    @Test
    public void r2OnTheStandInsDrivesItsMainPowerLineAndReadsTheMeter() throws Exception {
        String refrig = boot("RefrigR2Hdw");
        bus.sendSynchronousCommand(new CommandRequest(refrig, "setMainPowerEnable 1"));
        // Polls until the meter's LoadPower reads above zero, which is expected once main power is
        // enabled.
        RefrigFullState s = fullState(refrig, f -> channel(f, "LoadPower").getValue() > 0);
        Assert.assertEquals(RefrigTestR2.MAIN_POWER, s.getRefrigState().getSystemState() & RefrigTestR2.MAIN_POWER);
        // Checks the device side directly: the component named refrig in the booted subsystem,
        // cast to RefrigTestHdw, must report its main power line on.
        Assert.assertTrue(((RefrigTestHdw) stand.getComponentLookup().getComponentByName("refrig")).isMainPowerOn());
        Assert.assertEquals(100.0, channel(s, "LoadPower").getValue(), 0);
    }
}
