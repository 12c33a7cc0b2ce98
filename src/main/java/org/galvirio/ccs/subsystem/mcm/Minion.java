package org.galvirio.ccs.subsystem.mcm;

/** The subsystems the master control module drives. */
public enum Minion {
    FILTER, RAFTS, SHUTTER
}
