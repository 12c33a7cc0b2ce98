/*
 * Logs each watcher event it receives by type: alarms and summary state changes at INFO,
 * heartbeats at FINE, and any other event is ignored.
 */
package org.galvirio.ccs.subsystem.ocsbridge;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.galvirio.ccs.framework.HasLifecycle;
import org.galvirio.ccs.subsystem.ocsbridge.events.EventListener;
import org.galvirio.sal.SALEvent;
import org.galvirio.sal.watcher.event.AlarmEvent;
import org.galvirio.sal.watcher.event.HeartbeatEvent;
import org.galvirio.sal.watcher.states.SummaryStateEvent;

public class WatcherEventHandler implements EventListener<SALEvent>, HasLifecycle {

    private static final Logger LOG = Logger.getLogger(WatcherEventHandler.class.getName());

    @Override
    public void eventFired(SALEvent event) {
        // Pattern-matching instanceof binds the cast value, and the branches are exclusive, so
        // only the first matching type is logged.
        if (event instanceof AlarmEvent alarmEvent) {
            LOG.log(Level.INFO, "Watcher service alarm event {0}", alarmEvent);
        } else if (event instanceof SummaryStateEvent sse) {
            LOG.log(Level.INFO, "Watcher service state changed {0}", sse);
        } else if (event instanceof HeartbeatEvent heartbeat) {
            // Heartbeats log at FINE, so they stay hidden unless the logger's level is set below
            // INFO.
            LOG.log(Level.FINE, "Watcher heartbeat {0}", heartbeat);
        }
    }
}
