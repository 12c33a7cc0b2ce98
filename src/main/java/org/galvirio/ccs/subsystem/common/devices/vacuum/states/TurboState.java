package org.galvirio.ccs.subsystem.common.devices.vacuum.states;

/** The state of a turbo pump, from its controller's status code. */
public enum TurboState {
    STOPPED, WAITING_INTERLOCK, STARTING, NORMAL, BRAKING, FAILED, AUTOTUNING;

    /** The state of a status code (0 stopped ... 6 auto-tuning); throws for another code. */
    public static TurboState getState(int status) {
        if (status < 0 || status >= values().length) {
            throw new IllegalArgumentException("Unknown turbo pump status " + status);
        }
        return values()[status];
    }
}
