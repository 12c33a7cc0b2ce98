/*
 * Boots the FocalPlaneAlerts subsystem and polls its raised-alert summary every 100 ms for up to
 * 10 s until REB_BOARD_TEMPERATURE_TOO_HIGH has ALARM as its latest state. It then clears that
 * alert and expects exactly one alert to be cleared.
 */
package org.galvirio.ccs.subsystem.focalplane;

import org.junit.Assert;
import org.junit.Test;
import org.galvirio.ccs.BootUtils;
import org.galvirio.ccs.Subsystem;
import org.galvirio.ccs.bus.data.RaisedAlertHistory;
import org.galvirio.ccs.bus.states.AlertState;
import org.galvirio.ccs.messaging.CcsTestCaseTemplate;

/**
 * The REB board temperature of FocalPlaneAlerts goes past its high limit: the handler raises
 * REB_BOARD_TEMPERATURE_TOO_HIGH at ALARM, and lets it be cleared.
 */
public class TestFocalPlaneAlertHandler extends CcsTestCaseTemplate {

    @Test
    public void highTemperatureRaisesTheRaftAlertWhichMayBeCleared() throws Exception {
        Subsystem s = BootUtils.getSubsystemFromFile("FocalPlaneAlerts");
        s.startAgent();
        try {
            long end = System.currentTimeMillis() + 10000;
            RaisedAlertHistory h = null;
            // h stays null until the alert is first raised, and the loop continues while its
            // latest state is anything other than ALARM.
            while (System.currentTimeMillis() < end && (h == null || h.getLatestAlertState() != AlertState.ALARM)) {
                Thread.sleep(100);
                h = s.getAlertService().getRaisedAlertSummary().getRaisedAlert("REB_BOARD_TEMPERATURE_TOO_HIGH");
            }
            Assert.assertEquals(AlertState.ALARM, h.getLatestAlertState());
            // clearAlerts returns what it cleared, and its size must be exactly 1.
            Assert.assertEquals(1, s.getAlertService().clearAlerts("REB_BOARD_TEMPERATURE_TOO_HIGH").size());
        } finally {
            s.shutdownAgent();
        }
    }
}
