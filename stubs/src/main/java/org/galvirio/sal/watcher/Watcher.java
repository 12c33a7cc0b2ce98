package org.galvirio.sal.watcher;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.galvirio.sal.SALCommand;
import org.galvirio.sal.SALCommandResponse;
import org.galvirio.sal.SALEvent;
import org.galvirio.sal.SALException;
import org.galvirio.sal.SALHub;
import org.galvirio.sal.camera.event.AlertRaisedEvent;
import org.galvirio.sal.watcher.command.AcknowledgeCommand;
import org.galvirio.sal.watcher.command.ShowAlarmsCommand;
import org.galvirio.sal.watcher.command.UnacknowledgeCommand;
import org.galvirio.sal.watcher.event.AlarmEvent;
import org.galvirio.sal.watcher.event.HeartbeatEvent;

/**
 * Stand-in for the Watcher CSC, the observatory's alarm system. Each {@link AlertRaisedEvent}
 * logged by a CSC becomes (or updates) the alarm {@code CameraAlert.<csc>.<alertId>}; each change
 * of an alarm, and the command ShowAlarms, is answered with an {@link AlarmEvent} whose reason
 * reads {@code description=..., cause=..., iscleared=...}. It sends a heartbeat each second.
 */
public class Watcher implements SALHub.CSC {

    public static final String NAME = "Watcher";

    /** One alarm, as the Watcher keeps it. */
    private static class Alarm {

        int severity;
        int maxSeverity;
        boolean acknowledged;
        String acknowledgedBy = "";
        String reason;
    }

    private final SALHub hub;
    private final Map<String, Alarm> alarms = new LinkedHashMap<>();

    public Watcher(SALHub hub) {
        this.hub = hub;
        hub.addObserver(this::observe);
        ScheduledExecutorService heartbeat = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "watcher-heartbeat");
            t.setDaemon(true);
            return t;
        });
        heartbeat.scheduleAtFixedRate(() -> hub.logEvent(NAME, new HeartbeatEvent()), 0, 1, TimeUnit.SECONDS);
    }

    private void observe(String cscName, SALEvent event) {
        if (event instanceof AlertRaisedEvent) {
            AlertRaisedEvent a = (AlertRaisedEvent) event;
            String name = "CameraAlert." + cscName + "." + a.getAlertId();
            synchronized (alarms) {
                Alarm alarm = alarms.computeIfAbsent(name, k -> new Alarm());
                alarm.severity = a.getCurrentSeverity();
                alarm.maxSeverity = Math.max(alarm.maxSeverity, Math.max(a.getHighestSeverity(), a.getCurrentSeverity()));
                alarm.reason = "description=" + a.getDescription() + ", cause=" + a.getCause() + ", iscleared=" + a.isCleared();
                send(name, alarm);
            }
        }
    }

    @Override
    public void command(SALCommand command, SALCommandResponse response) throws SALException {
        synchronized (alarms) {
            if (command instanceof ShowAlarmsCommand) {
                response.acknowledge(java.time.Duration.ZERO);
                for (Map.Entry<String, Alarm> e : new ArrayList<>(alarms.entrySet())) {
                    send(e.getKey(), e.getValue());
                }
            } else if (command instanceof AcknowledgeCommand) {
                AcknowledgeCommand ack = (AcknowledgeCommand) command;
                setAcknowledged(ack.getName(), true, ack.getAcknowledgedBy(), response);
            } else if (command instanceof UnacknowledgeCommand) {
                setAcknowledged(((UnacknowledgeCommand) command).getName(), false, "", response);
            } else {
                throw new SALException("The Watcher does not take " + command);
            }
        }
        response.complete();
    }

    /** Acknowledges an alarm, or takes its acknowledgement back, and sends its new state. */
    private void setAcknowledged(String name, boolean acknowledged, String by, SALCommandResponse response) throws SALException {
        Alarm alarm = alarms.get(name);
        if (alarm == null) {
            throw new SALException("No alarm " + name);
        }
        response.acknowledge(java.time.Duration.ZERO);
        alarm.acknowledged = acknowledged;
        alarm.acknowledgedBy = by;
        send(name, alarm);
    }

    private void send(String name, Alarm a) {
        hub.logEvent(NAME, new AlarmEvent(name, a.severity, a.maxSeverity, a.acknowledged, a.acknowledgedBy, a.reason));
    }
}
