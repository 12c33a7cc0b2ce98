package org.galvirio.ccs.subsystem.vacuum.constants;

/**
 * States of the devices behind the switches: turbo pumps (the first seven) and valves. The
 * ordinal is published as a number (the foreline valves' limit switches), so the order stays.
 */
public enum DeviceState {
    AUTOTUN, BRAKING, FAILED, NORMAL, STARTNG, STOPPED, WAITING, OPEN, SHUT, TRANSIT, ERROR, OFFLINE, NOPWR
}
