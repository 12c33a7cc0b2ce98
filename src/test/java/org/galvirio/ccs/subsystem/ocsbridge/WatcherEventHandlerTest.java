/*
 * Boots the Watcher event handler from its description and captures what it logs through a handler
 * on its logger. A camera alert is raised repeatedly until a log line names it or 10 s pass. The
 * test then requires a line for the alarm event with the alert's name and severity.
 */
package org.galvirio.ccs.subsystem.ocsbridge;

import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Assert;
import org.junit.Test;
import org.galvirio.ccs.BootUtils;
import org.galvirio.ccs.Subsystem;
import org.galvirio.sal.camera.SALCamera;
import org.galvirio.sal.camera.event.AlertRaisedEvent;

/** The Watcher event logger, booted from its description, logs the alarm an alert makes. */
public class WatcherEventHandlerTest {

    @Test
    public void alarmOfARaisedAlertIsLogged() throws Exception {
        // The handler may be called from other threads than the test thread, hence a copy-on-write
        // list.
        List<String> logged = new CopyOnWriteArrayList<>();
        Logger log = Logger.getLogger(WatcherEventHandler.class.getName());
        Handler h = new Handler() {
            @Override
            public void publish(LogRecord r) {
                // Only records with parameters are kept, as the message followed by the first
                // parameter.
                if (r.getParameters() != null) {
                    logged.add(r.getMessage() + " " + r.getParameters()[0]);
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        // The handler is attached before the watcher boots, so no record is missed.
        log.addHandler(h);
        Subsystem watcher = BootUtils.getSubsystemFromFile("OcsWatcher");
        watcher.startAgent();
        try {
            long deadline = System.currentTimeMillis() + 10000;
            while (logged.stream().noneMatch(s -> s.contains("CameraAlert.MTCamera.logger-test")) && System.currentTimeMillis() < deadline) {
                // A fresh alert, with severity 3, is sent every 200 ms until some logged line
                // names CameraAlert.MTCamera.logger-test or the deadline passes.
                SALCamera.create(new Properties()).logEvent(AlertRaisedEvent.builder().alertId("logger-test")
                        .currentSeverity(3).highestSeverity(3).description("hot").cause("T>40").build());
                Thread.sleep(200);
            }
            // The alert id logger-test and severity 3 must come back as an alarm event with that
            // name and severity.
            Assert.assertTrue(logged.toString(), logged.stream().anyMatch(
                    s -> s.startsWith("Watcher service alarm event") && s.contains("AlarmEvent{name=CameraAlert.MTCamera.logger-test, severity=3")));
        } finally {
            watcher.shutdownAgent();
            // Removes the handler so it does not keep collecting on the shared logger after the
            // test.
            log.removeHandler(h);
        }
    }
}
