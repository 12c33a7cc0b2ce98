/*
 * Boots the BonnShutter subsystem and a client agent, records each change of the shutter state,
 * and sends synchronous commands to bonn-shutter/shutter. It checks the refusals of a too-short
 * exposure and of opening during an exposure. It checks that waitForExposure returns within 3 s of
 * a 1.5 s exposure, and that two exposures plus an open and a close give six alternating states.
 * Finally, closing while the shutter moves must fail, put the agent into engineering fault and
 * raise a CommandFailed alert. The travel time is set back to 200 ms in the finally block.
 */
package org.galvirio.ccs.subsystem.bonnshutter.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.galvirio.ccs.Agent;
import org.galvirio.ccs.BootUtils;
import org.galvirio.ccs.Subsystem;
import org.galvirio.ccs.bus.data.AgentInfo.AgentType;
import org.galvirio.ccs.bus.messages.CommandRequest;
import org.galvirio.ccs.bus.states.OperationalState;
import org.galvirio.ccs.drivers.bonnshutter.BonnShutter;
import org.galvirio.ccs.messaging.CcsTestCaseTemplate;
import org.galvirio.ccs.messaging.ConcurrentMessagingUtils;
import org.galvirio.ccs.services.AgentStateService;
import org.junit.Test;

/** The Bonn shutter agent, on the shutter and GPIO stand-ins. */
public class BonnShutterTest extends CcsTestCaseTemplate {

    /**
     * Passes only if the command is refused with a message that starts with the given reason. If
     * the command succeeds, the test fails; an exception of any other type propagates.
     */
    private static void refused(ConcurrentMessagingUtils cmu, String command, String reason) throws Exception {
        try {
            cmu.sendSynchronousCommand(new CommandRequest("bonn-shutter/shutter", command));
            fail(command + " was not refused");
        } catch (ConcurrentMessagingUtils.CommandRefusedException x) {
            assertTrue(x.getMessage(), x.getMessage().startsWith(reason));
        }
    }

    @Test
    public void takesAnExposureAndRefusesWhatItCannotDo() throws Exception {
        Subsystem shutter = BootUtils.getSubsystemFromFile("BonnShutter");
        List<BonnShutterSubsystem.ShutterState> states = new CopyOnWriteArrayList<>();
        AgentStateService stateService = shutter.getAgentService(AgentStateService.class);
        Agent client = new Agent("shutter-client", AgentType.SERVICE);
        try {
            shutter.startAgent();
            // Added after startAgent. A state is recorded only when the shutter state differs from
            // the previous one, so changes to other states add no entries.
            stateService.addStateChangeListener((now, before) -> {
                BonnShutterSubsystem.ShutterState s = now.getState(BonnShutterSubsystem.ShutterState.class);
                if (s != before.getState(BonnShutterSubsystem.ShutterState.class)) {
                    states.add(s);
                }
            });
            client.startAgent();
            ConcurrentMessagingUtils cmu = new ConcurrentMessagingUtils(client.getMessagingAccess());
            // 0.01 s is below the 0.1 s minimum quoted in the refusal.
            refused(cmu, "takeExposure 0.01", "Exposure time (0.0100000) below min (0.100000)");

            cmu.sendSynchronousCommand(new CommandRequest("bonn-shutter/shutter", "takeExposure 1.5"));
            refused(cmu, "openShutter", "Shutter is not closed");
            // The clock starts after takeExposure returns. The 3 s bound covers the rest of the
            // 1.5 s exposure plus the shutter's travel.
            long start = System.nanoTime();
            cmu.sendSynchronousCommand(new CommandRequest("bonn-shutter/shutter", "waitForExposure"));
            assertTrue(System.nanoTime() - start < 3_000_000_000L);
            // each sent as soon as the one before is done
            for (String command : List.of("takeExposure 0.5", "waitForExposure", "openShutter", "closeShutter")) {
                cmu.sendSynchronousCommand(new CommandRequest("bonn-shutter/shutter", command));
            }
            // Waits up to 8 s from the start for six transitions: an open and a close for the 1.5
            // s exposure, for the 0.5 s exposure, and for openShutter with closeShutter.
            while (states.size() < 6 && System.nanoTime() - start < 8_000_000_000L) {
                Thread.sleep(10);
            }
            assertEquals("[OPEN, CLOSED, OPEN, CLOSED, OPEN, CLOSED]", states.toString());

            // a shutter still opening cannot close: the command fails, the agent goes into fault
            BonnShutter.setTravelTime(Duration.ofMillis(1500));
            // With travel set to 1500 ms, this exposure starts a slow opening, so the closeShutter
            // sent right after finds the shutter moving.
            cmu.sendSynchronousCommand(new CommandRequest("bonn-shutter/shutter", "takeExposure 0.2"));
            try {
                cmu.sendSynchronousCommand(new CommandRequest("bonn-shutter/shutter", "closeShutter"));
                fail("the closing did not fail");
            } catch (IllegalStateException x) {
                assertEquals("Cannot close the shutter: it is MOVING", x.getMessage());
            }
            assertTrue(shutter.isInState(OperationalState.ENGINEERING_FAULT));
            assertTrue(shutter.getAlertService().getRaisedAlertSummary().getRaisedAlert("CommandFailed") != null);
        } finally {
            BonnShutter.setTravelTime(Duration.ofMillis(200));
            client.shutdownAgent();
            shutter.shutdownAgent();
        }
    }
}
