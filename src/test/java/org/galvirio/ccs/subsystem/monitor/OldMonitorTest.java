package org.galvirio.ccs.subsystem.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.galvirio.ccs.BootUtils;
import org.galvirio.ccs.Subsystem;
import org.galvirio.ccs.messaging.CcsTestCaseTemplate;
import org.galvirio.ccs.stubs.monitor.MonitorModule;
import org.galvirio.ccs.stubs.monitor.SimDevice;
import org.galvirio.ccs.subsystem.monitor.data.MonitorChan;
import org.junit.Test;

/** The older monitor as described: a temperature past its limit trips the alarm and its line. */
public class OldMonitorTest extends CcsTestCaseTemplate {

    /**
     * Polls every 20 ms until the time runs out, then checks once more, so a condition that
     * becomes true right at the deadline still counts.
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
    public void overTemperatureTripsAlarmLineUntilBackUnderDeadband() throws Exception {
        // The generated name keeps this agent's name separate from other agents on the bus.
        Subsystem s = BootUtils.getSubsystemFromFile("OldMonitor", null, genTestName("oldmon"));
        s.startAgent();
        try {
            MonitorModule m = (MonitorModule) s.getComponentLookup().getComponentByPath("monitor");
            SimDevice sim = (SimDevice) s.getComponentLookup().getComponentByPath("monitor/sim");
            // Channel 1 is set before channel 0, so when channel 0 reaches 31.5 the difference is
            // 31.5 - 2.0 = 29.5, the tempDiff value checked below.
            sim.setValue(1, 2.0);
            sim.setValue(0, 31.5);
            assertTrue(within(3000, () -> sim.isLineOn(3)));
            MonitorChan diff = m.getFullState().getChannels().stream().filter(c -> c.getName().equals("tempDiff")).findFirst().get();
            assertEquals(29.5, diff.getValue(), 1e-9);
            sim.setValue(0, 27.0);
            assertTrue(within(3000, () -> !sim.isLineOn(3)));
        } finally {
            s.shutdownAgent();
        }
    }
}
