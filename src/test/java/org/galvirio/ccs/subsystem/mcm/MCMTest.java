package org.galvirio.ccs.subsystem.mcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.galvirio.ccs.Agent;
import org.galvirio.ccs.BootUtils;
import org.galvirio.ccs.Subsystem;
import org.galvirio.ccs.bus.data.AgentInfo.AgentType;
import org.galvirio.ccs.bus.messages.CommandRequest;
import org.galvirio.ccs.bus.messages.StatusSubsystemData;
import org.galvirio.ccs.messaging.CcsTestCaseTemplate;
import org.galvirio.ccs.messaging.ConcurrentMessagingUtils;
import org.galvirio.ccs.subsystem.mcm.data.MCMEvent;
import org.galvirio.ccs.subsystem.mcm.data.MCMIR2State;
import org.galvirio.ccs.subsystem.mcm.data.MCMState;
import org.galvirio.ccs.subsystems.fcs.FcsEnumerations.FilterState;
import org.junit.Test;

/** The master control module over the simulated filter changer and the rafts and shutter stand-ins. */
public class MCMTest extends CcsTestCaseTemplate {

    /**
     * Holds the agents in start order, the client first, so stop can shut them down in reverse.
     */
    private final List<Agent> agents = new ArrayList<>();
    /**
     * Filled from the messaging thread and read by the test thread, hence a copy-on-write list.
     */
    private final List<MCMEvent> events = new CopyOnWriteArrayList<>();
    /**
     * Set by start; each test must call start before sending anything.
     */
    private ConcurrentMessagingUtils cmu;

    /** Boots the descriptions, and a client that keeps the events of the MCM. */
    private void start(String... descriptions) {
        Agent client = new Agent("mcm-client", AgentType.SERVICE);
        agents.add(client);
        client.startAgent();
        client.getMessagingAccess().addStatusMessageListener(m -> {
            if (m instanceof StatusSubsystemData && ((StatusSubsystemData) m).getObject().getKey().equals("MCMEvent")) {
                events.add((MCMEvent) ((StatusSubsystemData) m).getObject().getValue());
            }
        });
        cmu = new ConcurrentMessagingUtils(client.getMessagingAccess());
        for (String d : descriptions) {
            Subsystem s = BootUtils.getSubsystemFromFile(d);
            agents.add(s);
            s.startAgent();
        }
    }

    /**
     * Reverses the list in place, so the simulators stop in the opposite order of their start and
     * the client stops last.
     */
    private void stop() {
        Collections.reverse(agents);
        agents.forEach(Agent::shutdownAgent);
    }

    private Object send(String destination, String command) throws Exception {
        return cmu.sendSynchronousCommand(new CommandRequest(destination, command));
    }

    /**
     * Throws NoSuchElementException when no started agent has this name.
     */
    private Agent agent(String name) {
        return agents.stream().filter(a -> a.getName().equals(name)).findFirst().get();
    }

    /**
     * Polls every 10 ms and fails the assertion once the given milliseconds pass.
     */
    private static void waitUntil(java.util.function.BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            assertTrue("condition not met in time", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    @Test
    public void takesImagesSetsTheFilterAndAbortsOnAlarm() throws Exception {
        try {
            start("MCMSim", "FilterSim", "SimRafts", "SimShutter");
            // These start-up events show the filter, rafts and shutter simulators have reported in
            // before any command is sent.
            waitUntil(() -> events.containsAll(List.of(MCMEvent.filterNoneLoaded, MCMEvent.ccdCleared, MCMEvent.endShutterClose)), 2000);
            // Two images are requested, so the shutter must count 2 exposures and the rafts 2
            // readouts once the command returns.
            send("mcm", "takeImages 2 1000 true true false false seq");
            assertEquals(2, ((Map<?, ?>) send("shutter", "getCounts")).get("expose"));
            assertEquals(2, ((Map<?, ?>) send("rafts", "getCounts")).get("readout"));
            assertTrue(agent("mcm").isInState(MCMState.IDLE));
            // Events arrive asynchronously after the command returns, so the test waits for both
            // endReadout events before counting shutter openings.
            waitUntil(() -> Collections.frequency(events, MCMEvent.endReadout) == 2, 2000);
            assertEquals(2, Collections.frequency(events, MCMEvent.startShutterOpen));

            // The filter move is given a 60 s reply timeout on the synchronous call.
            cmu.sendSynchronousCommand(new CommandRequest("mcm", "setFilter R"), 60000);
            assertTrue(agent("filter").isInState(FilterState.ONLINE_R));
            waitUntil(() -> events.contains(MCMEvent.filterRLoaded), 2000);
            assertTrue(events.contains(MCMEvent.filterSystemMoving));

            // an alarm of the filter changer during a move
            Future<Object> change = cmu.sendAsynchronousCommand(new CommandRequest("mcm", "setFilter G"));
            // The alarm must land during the truck move, so the test waits for that filter state
            // first.
            waitUntil(() -> agent("filter").isInState(FilterState.MOVING_TRUCKS_TO_STANDBY), 2000);
            send("filter/fcs", "triggerAlarm");
            try {
                // The move must end with an ExecutionException whose cause starts with "alert
                // occurred". fail throws an AssertionError, which the catch does not take; a
                // timeout escapes as a TimeoutException.
                change.get(5, TimeUnit.SECONDS);
                fail("the filter change was not aborted");
            } catch (ExecutionException x) {
                assertTrue(x.getCause().getMessage(), x.getCause().getMessage().startsWith("alert occurred"));
            }
            assertTrue(agent("mcm").isInState(MCMState.IDLE));
        } finally {
            stop();
        }
    }

    @Test
    public void imagesThatFailLeaveTheModuleIdle() throws Exception {
        try {
            start("MCMSim", "FilterSim");
            waitUntil(() -> events.contains(MCMEvent.filterNoneLoaded), 2000);
            // Without rafts, each of the three image commands must fail, and after each failure
            // the module must be IDLE again.
            for (String command : new String[] {"takeImages 1 1000 true true false false seq",
                "takeImagesAsync 1 1000 true true false false seq", "startImage seq true true false false 2000"}) {
                try {
                    send("mcm", command);
                    fail(command + " did not fail without rafts");
                } catch (Exception x) {
                    assertTrue(command, agent("mcm").isInState(MCMState.IDLE));
                }
            }
        } finally {
            stop();
        }
    }

    @Test
    public void anImageWhoseShutterDoesNotCloseLeavesTheModuleIdle() throws Exception {
        try {
            start("MCMSim", "FilterSim", "SimRafts");
            waitUntil(() -> events.containsAll(List.of(MCMEvent.filterNoneLoaded, MCMEvent.ccdCleared)), 2000);
            // The shutter simulator is not booted, so the image starts but cannot be ended
            // normally.
            send("mcm", "startImage seq false true false false 60000");
            assertTrue(agent("mcm").isInState(MCMState.IMAGESTARTED));
            try {
                // endImage must fail and still bring the module back from IMAGESTARTED to IDLE.
                send("mcm", "endImage");
                fail("endImage did not fail without a shutter");
            } catch (Exception x) {
                assertTrue(agent("mcm").isInState(MCMState.IDLE));
            }
        } finally {
            stop();
        }
    }

    @Test
    public void oneCommandModuleTakesItsCommandWhenIdle() throws Exception {
        try {
            start("McmIr2");
            // The booted agent is cast to MCM_IR2 so its validity check can be called directly.
            // The DUMMY check must not throw while the module is IDLE.
            MCM_IR2 mcm = (MCM_IR2) agent("mcm");
            assertTrue(mcm.isInState(MCMIR2State.IDLE));
            mcm.checkCommandValidity(MCM_IR2.MCMCommand.DUMMY);
        } finally {
            stop();
        }
    }
}
