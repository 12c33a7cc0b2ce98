package org.galvirio.ccs.subsystem.refrig.constants;

/**
 * The state of a switch (power or valve line).
 */
public enum SwitchState {

    OFF,
    ON,
    OFFLINE;
}
