package org.galvirio.ccs.subsystem.mcm.data;

/** The state of the shutter subsystem. */
public enum ShutterState {
    OPENING, OPEN, CLOSING, CLOSED
}
