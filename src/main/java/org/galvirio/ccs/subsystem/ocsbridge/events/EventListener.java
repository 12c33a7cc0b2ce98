package org.galvirio.ccs.subsystem.ocsbridge.events;

/** Told of each event of type T fired on the list it was added to. */
public interface EventListener<T> {

    void eventFired(T event);
}
