package org.galvirio.ccs.subsystem.common;

import static org.junit.Assert.assertTrue;

import java.util.concurrent.TimeUnit;

import org.galvirio.ccs.BootUtils;
import org.galvirio.ccs.Subsystem;
import org.galvirio.ccs.bus.states.PhaseState;
import org.galvirio.ccs.messaging.CcsTestCaseTemplate;
import org.junit.Test;

/** The signal modules as described: a square signal, low-pass filtered, trips both thresholds. */
public class CommonSignalsTest extends CcsTestCaseTemplate {

    @Test
    public void filteredSquareSignalTripsHighThenLowAlarm() throws Exception {
        Subsystem s = BootUtils.getSubsystemFromFile("CommonSignals", null, genTestName("signals"));
        SignalGenerator signal = (SignalGenerator) s.getComponentLookup().getComponentByPath("signal");
        signal.setSignalType("SQUARE");
        signal.setFrequency(1.0);
        signal.setTickMillis(100);
        ThresholdMonitor threshold = (ThresholdMonitor) s.getComponentLookup().getComponentByPath("threshold");
        s.startAgent();
        try {
            assertTrue(s.waitFor(b -> b.isInState(PhaseState.OPERATIONAL), 10, TimeUnit.SECONDS));
            boolean high = false, lowAfterHigh = false;
            for (long end = System.currentTimeMillis() + 8000; !lowAfterHigh && System.currentTimeMillis() < end; Thread.sleep(10)) {
                high |= threshold.getState() == ThresholdMonitor.State.HIGH_ALARM;
                lowAfterHigh = high && threshold.getState() == ThresholdMonitor.State.LOW_ALARM;
            }
            assertTrue("high then low alarm", lowAfterHigh);
        } finally {
            s.shutdownAgent();
        }
    }
}
