/*
 * Boots the PathFinder and heat exchanger valve subsystems once, with one shell for all tests, and
 * drives them by typed commands. Gauge pressures are set directly on the gauge driver by device
 * name. The agents react on their own schedule, so state checks poll the reply with within until
 * an expected substring appears. Tests that lower the pressure set it back to 760 torr in finally,
 * so later tests start from that pressure.
 */
package org.galvirio.ccs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.galvirio.ccs.bus.data.AgentInfo;
import org.galvirio.ccs.drivers.mks.Model9XX;
import org.galvirio.ccs.messaging.CcsTestCaseTemplate;
import org.galvirio.ccs.shell.JLineShell;
import org.galvirio.ccs.subsystem.pathfinder.FanPIControl;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The PathFinder and heat exchanger valve agents as described in Pathfinder.groovy and
 * HexValve.groovy, on their stand-ins, driven by commands typed at the console.
 */
public class PathfinderAgentTest extends CcsTestCaseTemplate {

    /**
     * Device names of the three gauges; setPressure writes the same value to each of them, so all
     * readings agree.
     */
    static final String[] GAUGES = {"/dev/ttyPfMks0", "/dev/ttyPfMks1", "/dev/ttyPfMks2"};

    private static Agent console;
    private static Subsystem pathfinder, hexvalve;
    private static JLineShell shell;

    @BeforeAll
    public static void boot() {
        new PathfinderAgentTest();
        console = new Agent("pathfinder-test-console", AgentInfo.AgentType.CONSOLE);
        console.startAgent();
        pathfinder = BootUtils.getSubsystemFromFile("Pathfinder");
        pathfinder.startAgent();
        hexvalve = BootUtils.getSubsystemFromFile("HexValve");
        hexvalve.startAgent();
        shell = new JLineShell(new Main.BusCommandSet(console), "");
    }

    @AfterAll
    public static void stop() {
        hexvalve.shutdownAgent();
        pathfinder.shutdownAgent();
        console.shutdownAgent();
    }

    static void setPressure(double torr) {
        for (String gauge : GAUGES) {
            Model9XX.setPressure(gauge, torr);
        }
    }

    /**
     * Re-runs the command every 50 ms until its reply contains the expected text or ms
     * milliseconds pass. It then tries once more after the deadline, so a change landing during
     * the last sleep still counts. A thrown exception counts as a miss rather than failing the
     * test, so the command is simply retried. Returns false on timeout, and callers pass a fresh
     * reply as the assertion message so the failure shows the state at that point.
     */
    private static boolean within(long ms, String command, String expected) throws Exception {
        BooleanSupplier b = () -> {
            try {
                return shell.execute(command).contains(expected);
            } catch (Exception e) {
                return false;
            }
        };
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(50)) {
            if (b.getAsBoolean()) {
                return true;
            }
        }
        return b.getAsBoolean();
    }

    @Test
    public void vacuumStateFollowsThePressure() throws Exception {
        assertTrue(within(10000, "pathfinder getVacuumState", "vacuumState=OFF"), shell.execute("pathfinder getVacuumState"));
        setPressure(1.0e-6);
        try {
            assertTrue(within(10000, "pathfinder getVacuumState", "vacuumState=VACUUM"), shell.execute("pathfinder getVacuumState"));
            // Once at vacuum, the first of the enables reads null and the next three read ON.
            assertTrue(shell.execute("pathfinder getVacuumState").contains("enables=[null, ON, ON, ON"));
        } finally {
            setPressure(760.0);
        }
    }

    @Test
    public void vatShutClosesTheOpenGateValve() throws Exception {
        setPressure(1.0e-6);
        try {
            assertTrue(within(10000, "pathfinder getVacuumState", "enables=[null, ON, ON, ON"), shell.execute("pathfinder getVacuumState"));
            assertEquals("OK", shell.execute("pathfinder setSwitchOn 3 true"));
            // After switch 3 is turned on, the entry before the last in the list ahead of enables
            // reads ON; enabling the VAT shut alert then turns it OFF while the pressure stays
            // low.
            assertTrue(within(10000, "pathfinder getVacuumState", ", ON, null], enables="), shell.execute("pathfinder getVacuumState"));
            assertEquals("OK", shell.execute("pathfinder setMonAlertEnabledVATShut true"));
            assertTrue(within(10000, "pathfinder getVacuumState", ", OFF, null], enables="), shell.execute("pathfinder getVacuumState"));
        } finally {
            shell.execute("pathfinder setMonAlertEnabledVATShut false");
            setPressure(760.0);
        }
    }

    @Test
    public void heaterPowerFractionSetsItsControlCurrent() throws Exception {
        shell.execute("pathfinder setHeaterPowerFraction 0 0.5");
        // A power fraction of 0.5 gives heater 0 a level of 12.0, and heater number 2 is refused
        // with the error text shown.
        assertEquals("12.0", shell.execute("pathfinder getHeaterLevel 0"));
        assertEquals("Error: Invalid heater number: 2", shell.execute("pathfinder setHeaterPowerFraction 2 0.5"));
    }

    @Test
    public void fanDeltaTempReachesTheFanLoop() throws Exception {
        assertEquals("OK", shell.execute("pathfinder setFanState UtFan TEMP"));
        assertEquals("OK", shell.execute("pathfinder setFanDeltaTemp UtFan 2.5"));
        // The command's effect is checked on the component object itself, found by its path utFan,
        // rather than through a reply.
        FanPIControl fan = (FanPIControl) pathfinder.getComponentLookup().getComponentByPath("utFan");
        assertEquals(2.5, fan.getTemperature(), 0);
        assertTrue(fan.isLoopActive());
    }

    @Test
    public void connectingAHeatExchangerOpensItsCompressorsValves() throws Exception {
        assertEquals("OK", shell.execute("hexvalve connectHex UpperHX Cryo1"));
        // Connecting UpperHX to Cryo1 sets the first three valves OPEN and the rest SHUT;
        // connecting the same exchanger to Cryo4 next gives an error.
        assertTrue(within(10000, "hexvalve getSystemState", "setStates=[OPEN, OPEN, OPEN, SHUT, SHUT, SHUT, SHUT, SHUT, SHUT,"),
                shell.execute("hexvalve getSystemState"));
        assertTrue(shell.execute("hexvalve connectHex UpperHX Cryo4").startsWith("Error"));
        assertEquals("OK", shell.execute("hexvalve setUpdatePeriod 500"));
        // The update period command changes the period of the agent's periodic task named
        // valve-state.
        assertEquals(Duration.ofMillis(500), hexvalve.getAgentPeriodicTaskService().getPeriodicTaskPeriod("valve-state"));
    }
}
