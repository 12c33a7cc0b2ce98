package org.galvirio.ccs.subsystem.pathfinder.constants;

/**
 * Operation states of a trim heater: off, regulating a temperature, or at a set power.
 */
public enum TrimHeaterOpState {
    OFF, TEMP, POWER
}
