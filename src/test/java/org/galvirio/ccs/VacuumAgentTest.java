/*
 * Boots one console and the Vacuum subsystem for the class, after setting the cryostat gauge's
 * relay 1 trip point to 5.0e-3 so the agent starts with that value in place. Tests type commands
 * through a shared shell, read the agent's state text through state(), and use within() to poll
 * for up to 10 s. The gauge settings held by Model9XX outlive the agents, so stop resets relay 1
 * to 1.0e-4 and the pressure to 760.0 once both agents are down.
 */
package org.galvirio.ccs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.function.BooleanSupplier;

import org.galvirio.ccs.bus.data.AgentInfo;
import org.galvirio.ccs.drivers.mks.Model9XX;
import org.galvirio.ccs.messaging.CcsTestCaseTemplate;
import org.galvirio.ccs.monitor.Channel;
import org.galvirio.ccs.shell.JLineShell;
import org.galvirio.ccs.subsystem.vacuum.IonPumpDevice;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The vacuum agent as described in Vacuum.groovy, on its stand-ins, driven by commands typed at
 * the console. The cryostat gauge's first relay is set to trip at another pressure than the
 * description expects.
 */
public class VacuumAgentTest extends CcsTestCaseTemplate {

    /**
     * Serial device name used as the key of the cryostat gauge's settings in Model9XX.
     */
    private static final String CRYO_GAUGE = "/dev/ttyMks0";

    private static Agent console;
    private static Subsystem vacuum;
    private static JLineShell shell;

    @BeforeAll
    public static void boot() {
        new VacuumAgentTest();
        // Set before the subsystem is booted, so the value is already there when the agent first
        // talks to the gauge.
        Model9XX.setRelayTrip(CRYO_GAUGE, 1, 5.0e-3);
        console = new Agent("vacuum-test-console", AgentInfo.AgentType.CONSOLE);
        console.startAgent();
        vacuum = BootUtils.getSubsystemFromFile("Vacuum");
        vacuum.startAgent();
        shell = new JLineShell(new Main.BusCommandSet(console), "");
    }

    @AfterAll
    public static void stop() {
        vacuum.shutdownAgent();
        console.shutdownAgent();
        Model9XX.setRelayTrip(CRYO_GAUGE, 1, 1.0e-4);
        Model9XX.setPressure(CRYO_GAUGE, 760.0);
    }

    private static boolean within(long ms, BooleanSupplier b) throws InterruptedException {
        // Polls every 50 ms until the time is up, then tests once more at the deadline.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(50)) {
            if (b.getAsBoolean()) {
                return true;
            }
        }
        return b.getAsBoolean();
    }

    /**
     * Returns the exception's text instead of throwing, so it can sit inside within and assertion
     * messages.
     */
    private static String state() {
        try {
            return shell.execute("vacuum getVacuumState");
        } catch (Exception e) {
            return e.toString();
        }
    }

    @Test
    public void latchedPlcLatchIsCleared() throws Exception {
        // The latch is set through the PLC component directly. The state lists latches in order,
        // so index 2 is the third entry.
        assertEquals("OK", shell.execute("vacuum/plc setLatchLatched 2"));
        assertTrue(state().contains("latches=[CLEAR, CLEAR, LATCHED, CLEAR"), state());
        assertEquals("OK", shell.execute("vacuum clearLatch 2"));
        assertTrue(state().contains("latches=[CLEAR, CLEAR, CLEAR, CLEAR"), state());
    }

    @Test
    public void turboPumpSwitchStartsThePump() throws Exception {
        // Expects the turbo pump switch off and the pump STOPPED on entry, as the first entries of
        // switches and devices.
        assertTrue(state().contains("switches=[OFF") && state().contains("devices=[STOPPED"), state());
        assertEquals("OK", shell.execute("vacuum setSwitchOn CryoTurboPump true"));
        try {
            assertTrue(within(10000, () -> state().contains("switches=[ON") && state().contains("devices=[NORMAL")), state());
        } finally {
            // The switch is turned off even when the wait fails, so later tests find the pump as
            // this one expects it.
            shell.execute("vacuum setSwitchOn CryoTurboPump false");
        }
        // Switching on InstScrollPump must fail, and the failure comes back as reply text starting
        // with Error rather than as an exception.
        assertTrue(shell.execute("vacuum setSwitchOn InstScrollPump true").startsWith("Error"));
    }

    @Test
    public void ionPumpVoltageReadsBack() throws Exception {
        assertEquals("OK", shell.execute("vacuum/ionPump/ip1 changeVoltage 5000"));
        Channel voltage = (Channel) vacuum.getComponentLookup().getComponentByPath("ionPump/ip1Voltage");
        // The voltage is read back through the channel, which may take several polls, so it is
        // checked for up to 10 s.
        assertTrue(within(10000, () -> voltage.getValue() == 5000.0), "reads " + voltage.getValue());
        assertEquals("OK", shell.execute("vacuum setSwitchOn CryoIonPump1 true"));
        IonPumpDevice pumps = (IonPumpDevice) vacuum.getComponentLookup().getComponentByPath("ionPump");
        // The CryoIonPump1 switch is expected to map to channel CHAN_CIP1 of the ionPump device.
        assertEquals(Boolean.TRUE, pumps.isSwitchOn(IonPumpDevice.CHAN_CIP1));
    }

    @Test
    public void wrongRelayTripPointRaisesItsAlert() throws Exception {
        // Alerts are named component/alert/relay. Only the relay 1 trip alert on cryoGauge should
        // be raised: no direction alert and nothing from hxGauge.
        String alerts = shell.execute("vacuum getRaisedAlertSummary");
        assertTrue(alerts.contains("cryoGauge/RELAY_TRIP_BAD/1"), alerts);
        assertTrue(!alerts.contains("RELAY_DIRN_BAD") && !alerts.contains("hxGauge"), alerts);
    }

    @Test
    public void pumpCartVentsUpToTheMaximumPressure() throws Exception {
        assertEquals("OK", shell.execute("vacuum/PumpCart pulseVentValve -1"));
        assertTrue(state().contains("pumpCart=vent"), state());
        // After the gauge reads 775.0, the cart is expected to leave the vent state and report off
        // within 10 s.
        Model9XX.setPressure(CRYO_GAUGE, 775.0);
        assertTrue(within(10000, () -> state().contains("pumpCart=off")), state());
    }
}
