package org.galvirio.ccs.messaging;

/** Marks the listeners of the buses. */
public interface MessageListener {
}
