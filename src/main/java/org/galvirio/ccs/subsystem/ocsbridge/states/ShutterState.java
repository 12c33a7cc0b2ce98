package org.galvirio.ccs.subsystem.ocsbridge.states;

/** States of the camera shutter, as reported to OCS. */
public enum ShutterState {
    CLOSED, OPENING, OPEN, CLOSING
}
