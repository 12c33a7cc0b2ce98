/*
 * Starts a separate service agent that accepts every status alert, then boots
 * DemoSubsystemWithMonitoring. It polls the received events every 100 ms for up to 10 s until one
 * is the sum/high alarm. The listener is registered and alert listening is started before
 * startAgent, so it is listening from the start.
 */
package org.galvirio.ccs.subsystem.demo.main;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Assert;
import org.junit.Test;
import org.galvirio.ccs.Agent;
import org.galvirio.ccs.BootUtils;
import org.galvirio.ccs.Subsystem;
import org.galvirio.ccs.bus.data.AgentInfo;
import org.galvirio.ccs.bus.states.AlertState;
import org.galvirio.ccs.messaging.CcsTestCaseTemplate;
import org.galvirio.ccs.services.alert.AlertEvent;

/**
 * The derived channel of DemoSubsystemWithMonitoring goes past its high limit as the readings
 * grow: the monitor raises its alarm's alert, and another agent listening to alerts gets it.
 */
public class TestMonitorAlert extends CcsTestCaseTemplate {

    @Test
    public void channelPastItsLimitRaisesAnAlertThatAnotherAgentReceives() throws Exception {
        Agent listener = new Agent("alert-listener", AgentInfo.AgentType.SERVICE);
        List<AlertEvent> events = new CopyOnWriteArrayList<>();
        // Events go into a copy-on-write list because listener threads add to it while the test
        // thread streams over it.
        listener.getAlertService().addListener(events::add);
        listener.getAlertService().startStatusAlertListening(a -> true);
        listener.startAgent();
        Subsystem s = BootUtils.getSubsystemFromFile("DemoSubsystemWithMonitoring");
        s.startAgent();
        try {
            long end = System.currentTimeMillis() + 10000;
            while (System.currentTimeMillis() < end && events.stream().noneMatch(TestMonitorAlert::sumAlarm)) {
                Thread.sleep(100);
            }
            // The failure message lists every event received, to show what came instead.
            Assert.assertTrue("no alarm of sum/high received: " + events, events.stream().anyMatch(TestMonitorAlert::sumAlarm));
        } finally {
            s.shutdownAgent();
            listener.shutdownAgent();
        }
    }

    /**
     * Only a raise of the sum/high alert at ALARM level from the demo-monitoring agent counts;
     * clears and other levels do not.
     */
    private static boolean sumAlarm(AlertEvent e) {
        return e.getType() == AlertEvent.AlertEventType.ALERT_RAISED && e.getSource().equals("demo-monitoring")
                && e.getAlert().getAlertId().equals("sum/high") && e.getLevel() == AlertState.ALARM;
    }
}
