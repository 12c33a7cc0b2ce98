/*
 * Exercises the signal generator and threshold monitor of the CommonSignals subsystem in three
 * ways: booted with a live square signal, booted with parameters changed by bus commands and then
 * fed values by hand, and as a bare monitor with no agent. A fourth test builds a Sequencer whose
 * run fails and checks that a second run fails the same way. The two booted tests look components
 * up by path and configure them before startAgent, and shut the agent down in finally.
 */
package org.galvirio.ccs.subsystem.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.TimeUnit;

import org.galvirio.ccs.Agent;
import org.galvirio.ccs.BootUtils;
import org.galvirio.ccs.Subsystem;
import org.galvirio.ccs.bus.data.AgentInfo;
import org.galvirio.ccs.bus.messages.CommandRequest;
import org.galvirio.ccs.framework.Module;
import org.galvirio.ccs.messaging.ConcurrentMessagingUtils;
import org.galvirio.ccs.bus.states.PhaseState;
import org.galvirio.ccs.messaging.CcsTestCaseTemplate;
import org.junit.Test;

/**
 * The signal modules as described: a square signal, low-pass filtered, trips both thresholds;
 * the modules' settings are configuration parameters, changed while the subsystem runs.
 */
public class CommonSignalsTest extends CcsTestCaseTemplate {

    @Test
    public void filteredSquareSignalTripsHighThenLowAlarm() throws Exception {
        Subsystem s = BootUtils.getSubsystemFromFile("CommonSignals", null, genTestName("signals"));
        SignalGenerator signal = (SignalGenerator) s.getComponentLookup().getComponentByPath("signal");
        // The generator is configured before startAgent, so the run starts with a 1 Hz square wave
        // stepped every 100 ms.
        signal.setSignalType("SQUARE");
        signal.setFrequency(1.0);
        signal.setTickMillis(100);
        ThresholdMonitor threshold = (ThresholdMonitor) s.getComponentLookup().getComponentByPath("threshold");
        s.startAgent();
        try {
            // Waits up to 10 s for OPERATIONAL first, so the 8 s window below counts only running
            // time.
            assertTrue(s.waitFor(b -> b.isInState(PhaseState.OPERATIONAL), 10, TimeUnit.SECONDS));
            boolean high = false, lowAfterHigh = false;
            // Polls the monitor every 10 ms for up to 8 s, and stops as soon as the wanted order
            // has been seen.
            for (long end = System.currentTimeMillis() + 8000; !lowAfterHigh && System.currentTimeMillis() < end; Thread.sleep(10)) {
                // high latches once HIGH_ALARM is read, and a LOW_ALARM read before that does not
                // count. Reads of OK, LOW_ALARM, HIGH_ALARM, OK, LOW_ALARM therefore end the loop
                // only at the last one.
                high |= threshold.getState() == ThresholdMonitor.State.HIGH_ALARM;
                lowAfterHigh = high && threshold.getState() == ThresholdMonitor.State.LOW_ALARM;
            }
            assertTrue("high then low alarm", lowAfterHigh);
        } finally {
            s.shutdownAgent();
        }
    }

    @Test
    public void thresholdChangedWhileRunningTripsAtItsNewLimit() throws Exception {
        // A separate console agent sends the commands, so the changes reach the subsystem over the
        // bus.
        Agent console = new Agent("signals-console", AgentInfo.AgentType.CONSOLE);
        console.startAgent();
        ConcurrentMessagingUtils bus = new ConcurrentMessagingUtils(console.getMessagingAccess());
        // Booted without a name argument; the commands below address it as signals.
        Subsystem s = BootUtils.getSubsystemFromFile("CommonSignals");
        SignalGenerator signal = (SignalGenerator) s.getComponentLookup().getComponentByPath("signal");
        signal.setTickMillis(0);
        ThresholdMonitor threshold = (ThresholdMonitor) s.getComponentLookup().getComponentByPath("threshold");
        s.startAgent();
        try {
            // The same change command reaches the monitor two ways: through the subsystem with the
            // component as an argument, and through the component's own path.
            bus.sendSynchronousCommand(new CommandRequest("signals", "change threshold highLimit 0.5"));
            bus.sendSynchronousCommand(new CommandRequest("signals/threshold", "change highLimitClear 0.2"));
            String info = String.valueOf(bus.sendSynchronousCommand(new CommandRequest("signals", "getConfigurationInfo")));
            // The configuration report must show the new high limit with its previous value, 1.5,
            // and still list pid/gain as 0.5.
            assertTrue(info, info.contains("threshold/highLimit=0.5 (changed from 1.5)") && info.contains("pid/gain=0.5"));
            // 0.7 is above the new 0.5 limit, so the monitor goes to HIGH_ALARM. 0.1 is below the
            // 0.2 clear level, so the next update returns it to OK.
            threshold.update(signal, new Module.ValueUpdate(signal, "filtered", 0.7));
            assertEquals(ThresholdMonitor.State.HIGH_ALARM, threshold.getState());
            threshold.update(signal, new Module.ValueUpdate(signal, "filtered", 0.1));
            assertEquals(ThresholdMonitor.State.OK, threshold.getState());
        } finally {
            s.shutdownAgent();
            console.shutdownAgent();
        }
    }

    @Test
    public void highAlarmWithOnlyItsLimitSetStaysWhileOverIt() {
        // The empty overrides let the monitor change state without setting or clearing any alarm.
        ThresholdMonitor threshold = new ThresholdMonitor() {
            @Override
            protected void setAlarm() {
            }

            @Override
            protected void clearAlarm() {
            }
        };
        threshold.setInput("x");
        threshold.setHighLimit(1.0);
        // The same over-limit value arrives twice with no clear level set, and the second update
        // must leave HIGH_ALARM in place.
        threshold.processUpdate(null, new Module.ValueUpdate(this, "x", 2.0));
        threshold.processUpdate(null, new Module.ValueUpdate(this, "x", 2.0));
        assertEquals(ThresholdMonitor.State.HIGH_ALARM, threshold.getState());
    }

    @Test
    public void sequenceThatFailsCanRunAgain() {
        Sequencer sequencer = new Sequencer();
        // No stop step: the run falls off the end of the list.
        sequencer.getSequence().add("label go");
        sequencer.parseSequence();
        // The second call must throw the same exception as the first. The failed run therefore
        // must not leave the sequencer in a state that stops a new execute.
        assertThrows(IndexOutOfBoundsException.class, () -> sequencer.execute("go"));
        assertThrows(IndexOutOfBoundsException.class, () -> sequencer.execute("go"));
    }
}
