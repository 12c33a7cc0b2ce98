/*
 * Boots the Compressor description once for the class, waits up to 10 seconds for the OPERATIONAL
 * phase, and checks its drive and trim heater through components looked up by path. The drive
 * tests set a frequency and run forward, then set alarm and fault codes on the private A1000
 * driver through reflection. The heater test sets a power and watches the supply channel. All
 * tests share the one agent, so the fault test clears the alarms and resets the fault in finally.
 */
package org.galvirio.ccs.subsystem.refrig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.galvirio.ccs.BootUtils;
import org.galvirio.ccs.Subsystem;
import org.galvirio.ccs.bus.states.PhaseState;
import org.galvirio.ccs.drivers.yaskawa.A1000;
import org.galvirio.ccs.messaging.CcsTestCaseTemplate;
import org.galvirio.ccs.monitor.Channel;
import org.galvirio.ccs.subsystem.refrig.constants.TrimHeaterOpState;
import org.galvirio.ccs.subsystem.refrig.constants.VfdState;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The Compressor description's drive and trim heater, on their stand-ins. */
public class CompressorDevicesTest extends CcsTestCaseTemplate {

    private static Subsystem compressor;

    @BeforeClass
    public static void boot() throws Exception {
        // Builds an instance so the CcsTestCaseTemplate constructor runs before the agent boots,
        // because a static @BeforeClass method has no instance.
        new CompressorDevicesTest();
        compressor = BootUtils.getSubsystemFromFile("Compressor");
        compressor.startAgent();
        assertTrue(compressor.waitFor(b -> b.isInState(PhaseState.OPERATIONAL), 10, TimeUnit.SECONDS));
    }

    @AfterClass
    public static void shutdown() {
        compressor.shutdownAgent();
    }

    private static Object component(String path) {
        return compressor.getComponentLookup().getComponentByPath(path);
    }

    /**
     * Polls every 50 ms for up to 10 seconds and returns quietly on timeout. Each caller therefore
     * asserts the value itself afterwards.
     */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
    }

    @Test
    public void driveRunsAtTheSetFrequency() throws Exception {
        A1000Device drive = (A1000Device) component("cold1");
        Channel frequency = (Channel) component("cold1/frequency");
        drive.setFrequency(40);
        drive.runForward();
        // The frequency channel is compared exactly with 40.0, the value set above.
        waitUntil(() -> frequency.getValue() == 40.0);
        assertEquals(40.0, frequency.getValue(), 0);
        assertEquals("0x01", drive.showDriveStatus());
        assertEquals(VfdState.RUNNING, drive.getState());
    }

    @Test
    public void faultOutranksAlarm() throws Exception {
        A1000Device drive = (A1000Device) component("cold1");
        // a1000 is private in A1000Device. setAccessible lets the test reach the driver object and
        // set its alarm and fault codes.
        Field f = A1000Device.class.getDeclaredField("a1000");
        f.setAccessible(true);
        A1000 vfd = (A1000) f.get(drive);
        vfd.setAlarms(3);
        // With only alarms set, the state must read ALARM.
        assertEquals(VfdState.ALARM, drive.getState());
        // Alarm 3 is still set, so FAULT must win over ALARM once fault 2 is added.
        vfd.setFault(2);
        try {
            assertEquals(VfdState.FAULT, drive.getState());
        } finally {
            // This runs even if the assertion fails, so the shared drive is cleaned up for later
            // tests.
            vfd.setAlarms();
            drive.resetFault();
        }
    }

    @Test
    public void trimHeaterPowerReachesTheSupply() throws Exception {
        TrimHeaterControl trim = (TrimHeaterControl) component("trim");
        Channel power = (Channel) component("heaters/trimPower");
        // The heater is put in POWER mode before the power is set.
        trim.setOpState(TrimHeaterOpState.POWER);
        trim.setPower(5);
        waitUntil(() -> power.getValue() == 5.0);
        assertEquals(5.0, power.getValue(), 0);
        // Setting the op state to OFF must bring the supply channel back to 0.
        trim.setOpState(TrimHeaterOpState.OFF);
        waitUntil(() -> power.getValue() == 0.0);
        assertEquals(0.0, power.getValue(), 0);
    }
}
