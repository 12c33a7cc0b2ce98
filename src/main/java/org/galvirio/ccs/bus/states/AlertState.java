package org.galvirio.ccs.bus.states;

/** The worst alert an agent has raised and not cleared. */
public enum AlertState {
    NOMINAL, WARNING, ALARM
}
