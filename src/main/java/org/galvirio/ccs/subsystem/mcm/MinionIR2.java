package org.galvirio.ccs.subsystem.mcm;

/** The minions of the one-command master control module: none. */
public enum MinionIR2 {
}
