package org.galvirio.ccs.subsystem.vacuum.constants;

/**
 * States of a PLC running condition.
 */
public enum ConditionState {
    OFF, NO, YES
}
