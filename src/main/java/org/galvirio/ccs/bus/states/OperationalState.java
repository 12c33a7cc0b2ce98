package org.galvirio.ccs.bus.states;

/** Whether the agent runs normally or is in trouble. */
public enum OperationalState {
    NORMAL, ENGINEERING_FAULT, ENGINEERING_OK
}
