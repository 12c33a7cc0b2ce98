/*
 * Checks that merging header service data raises an alert only when the config flag asks for it. A
 * worker agent is started and must reach the OPERATIONAL phase before its alert service is handed
 * to the image-handling client and to PostImageFileHandling. The same merge call with null header
 * data runs twice, first with the flag off and then on. The alert summary is checked after each
 * call and again after the alert is cleared.
 */
package org.galvirio.ccs.subsystem.imagehandling;

import java.util.concurrent.TimeUnit;

import org.junit.Assert;
import org.junit.Test;
import org.galvirio.ccs.Agent;
import org.galvirio.ccs.bus.data.AgentInfo;
import org.galvirio.ccs.bus.states.AlertState;
import org.galvirio.ccs.bus.states.PhaseState;
import org.galvirio.ccs.imagenaming.ImageName;
import org.galvirio.ccs.services.AgentStateService;
import org.galvirio.ccs.services.alert.AlertService;
import org.galvirio.ccs.utilities.ccd.FocalPlane;

public class ImageHandlerTest
{
    @Test
    public void testAlerts() throws Exception
    {
        Agent agent = new Agent("a", AgentInfo.AgentType.WORKER);
        agent.startAgent();
        AgentStateService agentStateService = agent.getAgentService(AgentStateService.class);
        // Waits at most 120 seconds for the OPERATIONAL phase, so the alert checks below run
        // against an agent that is up.
        agentStateService.waitForStatePredicate(state -> state.isInState(PhaseState.OPERATIONAL), 120L, TimeUnit.SECONDS);
        AlertService alertService = agent.getAgentService(AlertService.class);
        
        FocalPlane fp = new FocalPlane("");
        ImageHandlingClient ihClient = new ImageHandlingClient(fp);
        // The client's alerts are registered with the agent's alert service before any merge call
        // can raise one.
        ihClient.registerAlerts(alertService);
        ImageHandlingConfig config = new ImageHandlingConfig();
        CommandExecutor commandExecutor = new CommandExecutor(config, null, null);
        PostImageFileHandling pifh = new PostImageFileHandling(config, commandExecutor, alertService);
        
        // With the flag off, the missing header data in the first merge call is expected to leave
        // the alert state NOMINAL.
        config.raiseAlertOnMissingOrBadHeaderServiceData = false;

        // verify initial state
        Assert.assertTrue(alertService.getRaisedAlertSummary().getAlertState() == AlertState.NOMINAL);
        Assert.assertTrue(alertService.getRaisedAlertSummary().getAllRaisedAlertHistories().isEmpty());

        // invoke mergeHeaderServiceData with no Alarm

        ImageName imageName = new ImageName("MC_C_20250428_000001");
        // Both header data arguments are null, which is the missing-data case under test.
        pifh.mergeHeaderServiceData(imageName, null, null);
        
        // verify still no alert

        Assert.assertTrue(alertService.getRaisedAlertSummary().getAlertState() == AlertState.NOMINAL);
        Assert.assertTrue(alertService.getRaisedAlertSummary().getAllRaisedAlertHistories().isEmpty());

        // Only the flag changes between the two identical merge calls, so any new alert comes from
        // it.
        config.raiseAlertOnMissingOrBadHeaderServiceData = true;

        // invoke mergeHeaderServiceData with Alarm activated

        pifh.mergeHeaderServiceData(imageName, null, null);

        // verify alert is active

        Assert.assertTrue(alertService.getRaisedAlertSummary().getAlertState() == AlertState.ALARM);
        // Exactly one alert history is expected, because the first call left none.
        Assert.assertTrue(alertService.getRaisedAlertSummary().getAllRaisedAlertHistories().size() == 1);
        Assert.assertTrue(alertService.getRaisedAlertSummary().getRaisedAlert("missingHeaders") != null);

        // clear alert

        alertService.clearAlerts(new String[] { "missingHeaders" });

        // verify alert is cleared

        Assert.assertTrue(alertService.getRaisedAlertSummary().getAlertState() == AlertState.NOMINAL);
        // Clearing "missingHeaders" removes its history as well as returning the state to NOMINAL.
        Assert.assertTrue(alertService.getRaisedAlertSummary().getAllRaisedAlertHistories().isEmpty());

        agent.shutdownAgent();
    }
}
