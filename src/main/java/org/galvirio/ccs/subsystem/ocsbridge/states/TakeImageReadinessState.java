package org.galvirio.ccs.subsystem.ocsbridge.states;

/** Whether the camera is ready to take an image, as reported to OCS. */
public enum TakeImageReadinessState {
    GETTING_READY, READY, NOT_READY
}
