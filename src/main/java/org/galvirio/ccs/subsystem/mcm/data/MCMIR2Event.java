package org.galvirio.ccs.subsystem.mcm.data;

/** The events of the one-command master control module, which has no rules. */
public enum MCMIR2Event {
}
