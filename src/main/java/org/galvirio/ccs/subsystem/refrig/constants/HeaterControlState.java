/*
 * Defines the four states a heater's control can take, declared from OFF through OFFLINE.
 */
package org.galvirio.ccs.subsystem.refrig.constants;

public enum HeaterControlState {

    OFF,
    POWER,
    TEMP,
    OFFLINE;

}
