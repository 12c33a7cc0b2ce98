package org.galvirio.ccs.subsystem.pathfinder.constants;

/**
 * States of a turbo pump, as its controller reports them.
 */
public enum DeviceState {
    STOPPED, WAITING, STARTNG, NORMAL, BRAKING, FAILED, AUTOTUN
}
