package org.galvirio.ccs.state;

/** The state a module sets on its subsystem: ready, or in error. */
public enum State {
    Ready, InError
}
