/*
 * Keeps listeners of events of type T and calls each one, in the order added, with every fired
 * event. A listener that throws a RuntimeException is logged at WARNING and the loop goes on to
 * the rest.
 */
package org.galvirio.ccs.subsystem.ocsbridge.events;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Listeners of events of type T; a listener that fails is logged and the others still run. */
public class EventListenerList<T> {

    private static final Logger LOG = Logger.getLogger(EventListenerList.class.getName());
    /**
     * A copy-on-write list lets listeners be added or removed, even from inside eventFired, while
     * fireEvent is running; the loop works on the list as it was when it began.
     */
    private final List<EventListener<T>> listeners = new CopyOnWriteArrayList<>();

    public void addEventListener(EventListener<T> listener) {
        // Duplicates are kept, so a listener added twice is called twice for each event.
        listeners.add(listener);
    }

    public void removeEventListener(EventListener<T> listener) {
        listeners.remove(listener);
    }

    public void fireEvent(T event) {
        for (EventListener<T> l : listeners) {
            try {
                l.eventFired(event);
            } catch (RuntimeException x) {
                LOG.log(Level.WARNING, "Listener " + l + " failed on event " + event, x);
            }
        }
    }
}
