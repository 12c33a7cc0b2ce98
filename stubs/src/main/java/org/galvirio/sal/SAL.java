package org.galvirio.sal;

import java.time.Duration;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the SAL middleware: the manager of one CSC. Commands go to the CSC, events are
 * logged on it; both travel through the in-process {@link SALHub}. A manager hears the events
 * of its CSC logged after its first {@link #getNextEvent}.
 */
public class SAL<C extends SALCommand, E extends SALEvent, T extends SALTelemetry> {

    private final String cscName;
    private final Properties properties;
    private BlockingQueue<SALEvent> events;

    public SAL(String cscName, Properties properties) {
        this.cscName = cscName;
        this.properties = properties;
    }

    public String getCSCName() {
        return cscName;
    }

    public SALCommandResponse issueCommand(C command) throws SALException {
        return SALHub.get().issueCommand(cscName, command);
    }

    /** The next event of the CSC, or null when none comes within the timeout. */
    @SuppressWarnings("unchecked")
    public E getNextEvent(Duration timeout) throws SALException {
        synchronized (this) {
            if (events == null) {
                events = SALHub.get().subscribe(cscName);
            }
        }
        try {
            return (E) events.poll(timeout.toMillis(), TimeUnit.MILLISECONDS);
        } catch (InterruptedException x) {
            Thread.currentThread().interrupt();
            throw new SALException("Interrupted while waiting for an event of " + cscName, x);
        }
    }

    public void logEvent(E event) throws SALException {
        SALHub.get().logEvent(cscName, event);
    }

    @Override
    public String toString() {
        return "SAL manager of " + cscName + " for " + properties.getProperty("AGENT_NAME") + " " + properties.getProperty("AGENT_UUID");
    }
}
