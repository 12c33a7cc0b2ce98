package org.galvirio.ccs.subsystem.mcm;

/** The groups of minions of the master control module. */
public enum MinionGroup {
    CAMERA
}
