/*
 * Each test boots one power subsystem from its description, together with a console agent and a
 * shell, and the after-each hook shuts both down. Replies are compared as text, some at once and
 * some through await. Await re-runs a line until the monitored values catch up with a switch.
 */
package org.galvirio.ccs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.function.Predicate;

import org.galvirio.ccs.bus.data.AgentInfo;
import org.galvirio.ccs.messaging.CcsTestCaseTemplate;
import org.galvirio.ccs.shell.JLineShell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The power agents' commands typed at the console, on the stand-in supplies and PDUs.
 */
public class PowerAgentsTest extends CcsTestCaseTemplate {

    private Agent console;
    private Subsystem agent;

    /**
     * Each test must call this exactly once before any command, because stop reads both agents
     * from these fields.
     */
    private JLineShell boot(String description) {
        console = new Agent("power-test-console", AgentInfo.AgentType.CONSOLE);
        console.startAgent();
        agent = BootUtils.getSubsystemFromFile(description);
        agent.startAgent();
        return new JLineShell(new Main.BusCommandSet(console), "");
    }

    @AfterEach
    public void stop() {
        agent.shutdownAgent();
        console.shutdownAgent();
    }

    /** Runs the line until its output passes the test, for at most 5 s; gives the last output. */
    static String await(JLineShell shell, String line, Predicate<String> test) throws InterruptedException {
        // The deadline is fixed before the first run, and the line always runs at least once, so a
        // passing first reply returns without sleeping. On timeout, the last failing reply is
        // returned for the caller's assertion.
        long end = System.currentTimeMillis() + 5000;
        String out = shell.execute(line);
        while (!test.test(out) && System.currentTimeMillis() < end) {
            Thread.sleep(100);
            out = shell.execute(line);
        }
        return out;
    }

    @Test
    public void suppliesPowerOnAndOff() {
        JLineShell shell = boot("Power");
        assertEquals("OK", shell.execute("power/pwr/ps0/out changeVoltage 12"));
        assertTrue(shell.execute("power/pwr getPowerConfig").startsWith("[ps0[out: 12.0 V,"));
        assertEquals("OK", shell.execute("power/pwr powerOn"));
        // With 12 V on ps0 and 5 V on ps1, the currents read 0.012 A and 0.005 A, a thousandth of
        // the voltage; after ps1 changes to 7 V it reads 0.007 A.
        assertEquals("[out: 12.0 V, 0.012 A, state 1, out: 5.0 V, 0.005 A, state 1]", shell.execute("power/pwr getPowerState"));
        assertEquals("OK", shell.execute("power/pwr/ps1/out changeVoltage 7"));
        assertTrue(shell.execute("power/pwr getPowerState").contains("out: 7.0 V, 0.007 A, state 1"));
        assertEquals("OK", shell.execute("power/pwr powerOff"));
        // After powerOff, both outputs show state 0 with zero voltage and current.
        assertEquals("[out: 0.0 V, 0.0 A, state 0, out: 0.0 V, 0.0 A, state 0]", shell.execute("power/pwr getPowerState"));
    }

    @Test
    public void atsSequencing() {
        JLineShell shell = boot("AtsPower");
        assertEquals("OK", shell.execute("ats-power/ats setDphi 4.5"));
        assertTrue(shell.execute("ats-power/ats getFullState").contains("dphi=4.5"));
        long start = System.currentTimeMillis();
        assertEquals("OK", shell.execute("ats-power/ats powerOn"));
        // The powerOn sequence must return within 2 s.
        assertTrue(System.currentTimeMillis() - start < 2000);
        // The HV bias is left off by powerOn, and switched by hvBiasOn only.
        assertTrue(shell.execute("ats-power/ats getFullState").contains("powerOn=[true, true, true, true, true, true, true, false]"));
        assertEquals("OK", shell.execute("ats-power/ats hvBiasOn"));
        // Of the eight entries, hvBiasOn switches on only the last.
        assertTrue(shell.execute("ats-power/ats getFullState").contains("powerOn=[true, true, true, true, true, true, true, true]"));
        assertEquals("OK", shell.execute("ats-power/ats powerOff"));
        assertTrue(shell.execute("ats-power/ats getFullState").contains("powerOn=[false, false, false, false, false, false, false, false]"));
    }

    @Test
    public void quadBoxSwitchesAChannel() throws InterruptedException {
        JLineShell shell = boot("QuadBox");
        assertEquals("OK", shell.execute("quad-box setSwitchOn CryoMaq20 true"));
        String state = shell.execute("quad-box getFullState");
        // Switching CryoMaq20 on shows address 0x208 ON, while 0x207 stays OFF and 0x500 is
        // reported OFFLINE.
        assertTrue(state.contains("0x208=ON") && state.contains("0x207=OFF") && state.contains("0x500=OFFLINE"), state);
        // The monitor's values lag behind the switch, so they are polled until pdu24vc/out8V reads
        // 24.0, while out7V stays at 0.0.
        String values = await(shell, "quad-box/monitor getChannelValues", v -> v.contains("pdu24vc/out8V=24.0"));
        assertTrue(values.contains("pdu24vc/out8V=24.0") && values.contains("pdu24vc/out7V=0.0"), values);
        assertEquals("OK", shell.execute("quad-box setSwitchOn Main24VClean false"));
        // Turning Main24VClean off also drops out8V back to 0.0.
        assertTrue(await(shell, "quad-box/monitor getChannelValues", v -> v.contains("pdu24vc/out8V=0.0")).contains("pdu24vc/out8V=0.0"));
        // The RebPs0-2 switch is refused with an error reply.
        assertTrue(shell.execute("quad-box setSwitchOn RebPs0-2 true").startsWith("Error: "));
    }
}
