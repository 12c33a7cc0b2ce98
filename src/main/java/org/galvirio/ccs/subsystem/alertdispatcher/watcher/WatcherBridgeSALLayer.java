/*
 * Runs the SAL side of the watcher bridge: start launches one thread for each listener entry from
 * the bridge config, and each thread polls its SAL for events and hands them to the shared
 * listener list. Outgoing camera events go through a separate manager taken from getSALManager
 * when the layer is constructed. Handlers registered with addSALEventListener get events from
 * every receiving thread, on that thread. shutdown raises a volatile flag and joins the loops
 * still running; because each poll waits up to one minute, shutdown can block for about that long.
 */
package org.galvirio.ccs.subsystem.alertdispatcher.watcher;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.galvirio.ccs.subsystem.ocsbridge.BridgeConfig;
import org.galvirio.ccs.subsystem.ocsbridge.events.EventListener;
import org.galvirio.ccs.subsystem.ocsbridge.events.EventListenerList;
import org.galvirio.sal.SAL;
import org.galvirio.sal.SALCommand;
import org.galvirio.sal.SALEvent;
import org.galvirio.sal.SALException;
import org.galvirio.sal.SALTelemetry;
import org.galvirio.sal.camera.CameraCommand;
import org.galvirio.sal.camera.CameraEvent;
import org.galvirio.sal.camera.CameraTelemetry;
import org.galvirio.sal.camera.event.HeartbeatEvent;

/**
 * SAL communication layer used by the watcher bridge: receives SAL events on
 * one thread per configured listener and sends camera events to SAL.
 */
class WatcherBridgeSALLayer {

    /**
     * Used only for sending; incoming events come from the listener managers instead.
     */
    private final SAL<CameraCommand, CameraEvent, CameraTelemetry> mgr;
    /**
     * Volatile so the receiving threads see the flag that shutdown sets from another thread.
     */
    private volatile boolean shutdown = false;
    private static final Logger LOG = Logger.getLogger(WatcherBridgeSALLayer.class.getName());
    /**
     * A copy-on-write list lets shutdown iterate while loops add or remove themselves
     * concurrently.
     */
    private final List<Thread> eventThreads = new CopyOnWriteArrayList<>();
    private final EventListenerList<SALEvent> eventListenerList = new EventListenerList<>();
    private final BridgeConfig bridgeConfig;

    WatcherBridgeSALLayer(BridgeConfig bridgeConfig) {
        this.bridgeConfig = bridgeConfig;
        mgr = bridgeConfig.getSALManager();
    }

    protected void start() {
        // Starts one receiving thread per configured listener. Each one ends when its loop ends.
        for (Map.Entry<String, SAL<SALCommand, SALEvent, SALTelemetry>> e : bridgeConfig.getSALEventListeners().entrySet()) {
            SAL<SALCommand, SALEvent, SALTelemetry> eventListener = e.getValue();
            // The thread is named after the map key, for example "SALWatcherEventReceiver".
            Thread eventThread = new Thread(e.getKey()) {
                @Override
                public void run() {
                    try {
                        // A SAL failure ends only this thread after being logged; other receiving
                        // threads keep running.
                        runEventLoop(eventListener);
                    } catch (SALException x) {
                        LOG.log(Level.WARNING,
                                "Failed to initialize SAL communication layer, check that SAL has been setup correctly. Reverting to standalone mode.",
                                x
                        );
                    }
                }
            };
            eventThread.start();

        }
    }

    private void runEventLoop(SAL<SALCommand, SALEvent, SALTelemetry> mgr) throws SALException {
        try {
            // Each thread registers itself when its loop begins, so shutdown can join it.
            eventThreads.add(Thread.currentThread());
            while (!shutdown) {
                // A null result means the minute passed with no event, and the loop rechecks the
                // shutdown flag, so a stop request is noticed within about a minute.
                SALEvent currentEvent = mgr.getNextEvent(Duration.ofMinutes(1));
                if (currentEvent == null) {
                    LOG.log(Level.FINE, "Still waiting for an event");
                    continue;
                }
                // Listeners run on this receiving thread, so a slow listener delays the next poll.
                eventListenerList.fireEvent(currentEvent);
            }
        } catch (SALException ex) {
            LOG.log(Level.SEVERE, "Unexpected error while waiting for event", ex);
            // Rethrown after logging so the thread in start logs the warning and ends.
            throw ex;
        } finally {
            // Removed on every exit so that shutdown does not join a loop that has already
            // finished.
            eventThreads.remove(Thread.currentThread());
        }
    }

    protected void addSALEventListener(EventListener<SALEvent> eventHandler) {
        eventListenerList.addEventListener(eventHandler);
    }

    protected void removeSALEventListener(EventListener<SALEvent> eventHandler) {
        eventListenerList.removeEventListener(eventHandler);
    }

    protected void shutdown() {
        try {
            // The flag is set before joining so that each loop leaves after its current poll.
            shutdown = true;
            for (Thread t : eventThreads) {
                t.join();
            }
        } catch (Throwable ex) {
            // Best effort, can't do much more than shout
            LOG.log(Level.WARNING, "Exception when shutting down SAL Layer", ex);
        }
    }

    protected void sendEvent(CameraEvent event) {
        Level level;
        // Heartbeats go to FINE so that INFO logging shows only other events.
        if (event instanceof HeartbeatEvent) {
            level = Level.FINE;
        } else {
            level = Level.INFO;
        }
        LOG.log(level, "OCS Event -> {0}", event);
        try {
            // A send failure is logged and not thrown, so the caller carries on.
            mgr.logEvent(event);
        } catch (SALException ex) {
            LOG.log(Level.SEVERE, "Unexpected error sending event to SAL " + event.getClass(), ex);
        }
    }
}
