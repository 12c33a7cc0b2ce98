/*
 * Passes SAL events into the agent's component tree. On start it creates a watcher SAL manager
 * named after the agent and registers each looked-up listener in an EventListenerList. It then
 * launches a daemon thread that polls the manager and fires each non-null event to that list.
 * shutdown clears the running flag and waits a short time for the thread to finish.
 */
package org.galvirio.ccs.subsystem.ocsbridge;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.galvirio.ccs.Agent;
import org.galvirio.ccs.commons.annotations.LookupField;
import org.galvirio.ccs.framework.HasLifecycle;
import org.galvirio.ccs.subsystem.ocsbridge.events.EventListener;
import org.galvirio.ccs.subsystem.ocsbridge.events.EventListenerList;
import org.galvirio.sal.SAL;
import org.galvirio.sal.SALCommand;
import org.galvirio.sal.SALEvent;
import org.galvirio.sal.SALException;
import org.galvirio.sal.SALTelemetry;

/**
 * Reads the events of the Watcher's SAL manager on its own thread, once the agent starts, and
 * fires each to the {@code EventListener<SALEvent>} components of the agent's tree.
 */
public class SALEventReceiver implements HasLifecycle {

    private static final Logger LOG = Logger.getLogger(SALEventReceiver.class.getName());

    @LookupField(strategy = LookupField.Strategy.TOP)
    private Agent agent;
    /**
     * Read only once, in start, so listeners that the lookup supplies later are not registered.
     */
    @LookupField(strategy = LookupField.Strategy.TREE)
    private List<EventListener<SALEvent>> listeners = new ArrayList<>();
    private final EventListenerList<SALEvent> listenerList = new EventListenerList<>();
    private volatile boolean running;
    private Thread thread;

    @Override
    public void start() {
        Properties properties = new Properties();
        properties.setProperty("AGENT_NAME", agent.getName());
        SAL<SALCommand, SALEvent, SALTelemetry> manager = org.galvirio.sal.watcher.SALMain.create(properties);
        listeners.forEach(listenerList::addEventListener);
        running = true;
        // Polling with a one-second duration lets the loop recheck running between calls. A
        // SALException logs the failure and ends the loop.
        thread = new Thread(() -> {
            try {
                while (running) {
                    SALEvent event = manager.getNextEvent(Duration.ofSeconds(1));
                    if (event != null) {
                        listenerList.fireEvent(event);
                    }
                }
            } catch (SALException x) {
                LOG.log(Level.SEVERE, "Reading the events of " + manager + " failed", x);
            }
        }, "SALEventReceiver");
        // A daemon thread, so a thread still polling does not keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void shutdown() {
        running = false;
        try {
            if (thread != null) {
                // Waits at most two seconds, longer than one poll, and returns even if the thread
                // is still running.
                thread.join(2000);
            }
        } catch (InterruptedException x) {
            // Restores the interrupt flag so the caller can still see the interruption.
            Thread.currentThread().interrupt();
        }
    }
}
