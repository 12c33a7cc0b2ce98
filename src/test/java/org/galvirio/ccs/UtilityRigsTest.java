/*
 * Each test boots one rig description with a new console agent and shell, types commands, and
 * reads each effect back from the rig's components by path: switch boxes, MAQ20 analog outputs,
 * PWM duty cycles, a fan control loop and a pulse channel. The rig and console are started inside
 * each test and shut down after it by stop, so no agent is shared between tests.
 */
package org.galvirio.ccs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.function.BooleanSupplier;

import org.galvirio.ccs.bus.data.AgentInfo;
import org.galvirio.ccs.messaging.CcsTestCaseTemplate;
import org.galvirio.ccs.monitor.Channel;
import org.galvirio.ccs.shell.JLineShell;
import org.galvirio.ccs.stubs.utility.SwitchBox;
import org.galvirio.ccs.subsystem.common.devices.dataforth.Maq20PWMControl;
import org.galvirio.ccs.subsystem.pathfinder.FanPIControl;
import org.galvirio.ccs.subsystem.utility.Maq20DevicePT;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The utility test rigs as described, driven by commands typed at the console: each command's
 * effect is seen on the stand-ins (switch boxes, MAQ20 outputs).
 */
public class UtilityRigsTest extends CcsTestCaseTemplate {

    private Agent console;
    private Subsystem rig;
    private JLineShell shell;

    private void start(String description) {
        console = new Agent("utility-test-console", AgentInfo.AgentType.CONSOLE);
        console.startAgent();
        rig = BootUtils.getSubsystemFromFile(description);
        rig.startAgent();
        shell = new JLineShell(new Main.BusCommandSet(console), "");
    }

    @AfterEach
    public void stop() {
        rig.shutdownAgent();
        console.shutdownAgent();
    }

    /**
     * Looks up a component by path in the rig's tree, with "/" separating nested components. It
     * returns Object, so each caller casts it to the type it expects.
     */
    private Object component(String path) {
        return rig.getComponentLookup().getComponentByPath(path);
    }

    private double valveOutput(int chan) throws Exception {
        // Reads an analog output channel of MAQ20 module 0. In the tests a valve position of 0.4
        // reads back as 4.0 and 0.25 as 2.5, ten times the fraction.
        return ((Maq20DevicePT) component("maq")).getModuleData(0).maqAnaOut.readValue(chan);
    }

    /**
     * Polls every 20 ms until the time is up, then tests once more, so a condition that becomes
     * true at the deadline still counts.
     */
    private static boolean within(long ms, BooleanSupplier b) throws InterruptedException {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(20)) {
            if (b.getAsBoolean()) {
                return true;
            }
        }
        return b.getAsBoolean();
    }

    @Test
    public void purgeTestSwitchesValvesAndFans() throws Exception {
        start("PurgeTest");
        // The full state lists this switch third, at index 2.
        assertEquals("OK", shell.execute("purgetest setSwitchOn Pdu48VMain true"));
        assertTrue(shell.execute("purgetest getFullState").contains("switches=[OFF, OFF, ON, OFF, OFF"));
        assertTrue(((SwitchBox) component("pdu48")).isSwitchOn(-1));
        // The valve is put in POSN state first; only the position command's reply is checked.
        shell.execute("purgetest setValveState VpcValve POSN");
        assertEquals("OK", shell.execute("purgetest setValvePosition VpcValve 0.4"));
        assertEquals(4.0, valveOutput(1), 1e-9);
        shell.execute("purgetest setFanState MpcFan SPEED");
        assertEquals("OK", shell.execute("purgetest setFanSpeed MpcFan 0.35"));
        assertEquals(0.35, ((Maq20PWMControl) component("maq/mpcPwm")).getDutyCycle1(), 1e-9);
    }

    @Test
    public void utTestValveAndFan() throws Exception {
        start("UTTest");
        shell.execute("uttest setValveState UtValve POSN");
        assertEquals("OK", shell.execute("uttest setValvePosition UtValve 0.25"));
        assertEquals(2.5, valveOutput(0), 1e-9);
        shell.execute("uttest setFanState UtFan SPEED");
        assertEquals("OK", shell.execute("uttest setFanSpeed UtFan 0.6"));
        assertEquals(0.6, ((Maq20PWMControl) component("maq/utPwm")).getDutyCycle1(), 1e-9);
    }

    @Test
    public void utilTrunkFanSwitchAndSpeed() throws Exception {
        start("UtilTrunk");
        // Putting the fan in SPEED state is expected to turn on switch 4 of the pdu48 box as well.
        assertEquals("OK", shell.execute("utiltrunk setFanState MpcFan SPEED"));
        assertTrue(((SwitchBox) component("pdu48")).isSwitchOn(4));
        assertEquals("OK", shell.execute("utiltrunk setFanSpeed MpcFan 0.45"));
        assertEquals(0.45, ((Maq20PWMControl) component("maq/mpcPwm")).getDutyCycle1(), 1e-9);
    }

    @Test
    public void auxTestFanSpeedAndLoop() throws Exception {
        start("AuxTest");
        assertEquals("OK", shell.execute("auxtest/aux setFanSpeed 0.3"));
        // The reply text of the system state is expected to show the duty cycle just set, as
        // duty=0.3.
        assertTrue(shell.execute("auxtest/aux getSystemState").contains("duty=0.3"));
        // Control state 2 is expected to leave the fan's control loop active.
        assertEquals("OK", shell.execute("auxtest/aux setControlState 2"));
        assertTrue(((FanPIControl) component("aux/fan")).isLoopActive());
    }

    @Test
    public void oldMaq20PulseInputReadsPwmFrequency() throws Exception {
        start("Maq20Old");
        // change sets the frequency of the maq/pwm component, and the getter's reply text reads
        // "200.0".
        assertEquals("OK", shell.execute("maq20-old change maq/pwm frequency 200"));
        assertEquals("200.0", shell.execute("maq20-old/maq/pwm getFrequency"));
        Channel freq = (Channel) component("maq/pulseFreq");
        // The pulse input channel is polled for up to 5 s until it reads 200.0. Its last value
        // goes into the failure message.
        assertTrue(within(5000, () -> freq.getValue() == 200.0), "pulse input reads " + freq.getValue());
    }
}
