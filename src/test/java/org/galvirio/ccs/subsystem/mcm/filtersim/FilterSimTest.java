/*
 * Drives the simulated filter changer over the bus from a client agent. A truck move is started,
 * then an alarm is triggered. The simulator must stop the trucks, drop readiness, enter
 * engineering OK and raise alert FCS001. While stopped it must refuse setFilter, stay stopped
 * after the time the interrupted load would have taken, and lower the alert when the alarm is
 * cleared.
 */
package org.galvirio.ccs.subsystem.mcm.filtersim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.galvirio.ccs.Agent;
import org.galvirio.ccs.BootUtils;
import org.galvirio.ccs.Subsystem;
import org.galvirio.ccs.bus.data.AgentInfo.AgentType;
import org.galvirio.ccs.bus.messages.CommandRequest;
import org.galvirio.ccs.bus.states.OperationalState;
import org.galvirio.ccs.messaging.CcsTestCaseTemplate;
import org.galvirio.ccs.messaging.ConcurrentMessagingUtils;
import org.galvirio.ccs.subsystem.mcm.data.InvalidStateException;
import org.galvirio.ccs.subsystems.fcs.FcsEnumerations.FilterReadinessState;
import org.galvirio.ccs.subsystems.fcs.FcsEnumerations.FilterState;
import org.junit.Test;

/** The simulated filter changer alone, driven over the bus. */
public class FilterSimTest extends CcsTestCaseTemplate {

    @Test
    public void anAlarmStopsTheTrucksForGood() throws Exception {
        Subsystem filter = BootUtils.getSubsystemFromFile("FilterSim");
        Agent client = new Agent("filter-client", AgentType.SERVICE);
        try {
            filter.startAgent();
            client.startAgent();
            ConcurrentMessagingUtils cmu = new ConcurrentMessagingUtils(client.getMessagingAccess());
            // The simulator boots with no filter online.
            assertTrue(filter.isInState(FilterState.ONLINE_NONE));
            // The command returns while the move is in progress, so the state right after is the
            // moving state.
            cmu.sendSynchronousCommand(new CommandRequest("filter/fcs", "truckToOnline"));
            assertTrue(filter.isInState(FilterState.MOVING_TRUCKS_TO_ONLINE));

            // A single alarm changes three state bundles at once and raises FCS001, all checked at
            // once below.
            cmu.sendSynchronousCommand(new CommandRequest("filter/fcs", "triggerAlarm"));
            assertTrue(filter.isInState(FilterState.TRUCK_STOPPED));
            assertTrue(filter.isInState(FilterReadinessState.NOT_READY));
            assertTrue(filter.isInState(OperationalState.ENGINEERING_OK));
            assertNotNull(filter.getAlertService().getRaisedAlertSummary().getRaisedAlert("FCS001"));
            // setFilter must be rejected by the state check with this exact message.
            try {
                cmu.sendSynchronousCommand(new CommandRequest("filter/fcs", "setFilter R"));
                fail("setFilter was taken with the trucks stopped");
            } catch (InvalidStateException x) {
                assertEquals("Command setFilter is not allowed in state FILTER:TRUCK_STOPPED", x.getMessage());
            }
            // the load under way when the trucks stopped (15 s) does not end it
            Thread.sleep(15500);
            assertTrue(filter.isInState(FilterState.TRUCK_STOPPED));

            // Clearing the alarm must lower FCS001 from the raised alert summary.
            cmu.sendSynchronousCommand(new CommandRequest("filter/fcs", "clearAlarm"));
            assertNull(filter.getAlertService().getRaisedAlertSummary().getRaisedAlert("FCS001"));
        } finally {
            // The client is shut down before the filter, the reverse of their start.
            client.shutdownAgent();
            filter.shutdownAgent();
        }
    }
}
