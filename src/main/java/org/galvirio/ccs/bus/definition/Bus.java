package org.galvirio.ccs.bus.definition;

/** The three buses every agent is wired onto. */
public enum Bus {
    COMMAND, STATUS, LOG
}
