package org.galvirio.ccs.subsystem.refrig.constants;

/**
 * The operation of a trim heater: off, at a set power, or regulating a temperature.
 */
public enum TrimHeaterOpState {

    OFF,
    POWER,
    TEMP;
}
