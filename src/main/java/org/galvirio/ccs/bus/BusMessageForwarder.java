package org.galvirio.ccs.bus;

/** Takes the messages an old-bus transport delivers to an agent. */
public interface BusMessageForwarder {

    void update(BusMessage message);
}
