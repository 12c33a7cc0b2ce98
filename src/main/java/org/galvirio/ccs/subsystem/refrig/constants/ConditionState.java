package org.galvirio.ccs.subsystem.refrig.constants;

/**
 * The state of a PLC running condition.
 */
public enum ConditionState {

    OFF,
    NO,
    YES;
}
