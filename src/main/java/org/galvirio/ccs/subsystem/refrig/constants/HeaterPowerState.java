/*
 * Defines the four states a heater's power can take, declared from OFF through OFFLINE.
 */
package org.galvirio.ccs.subsystem.refrig.constants;

public enum HeaterPowerState {

    OFF,
    ON,
    DISABLD,
    OFFLINE;

}
